/*
 * Runs a host for CitActivity inside Robolectric and lets a person drive it from a terminal.
 * hostPart registers the binds, turns on the NFC feature and starts mainService. startScreen then
 * builds the activity and settles its looper. run loops until a deadline, turning stdin lines into
 * scanner broadcasts and printing the visible texts whenever they change. stop needs hostPart to
 * have run first, because it closes mainService without checking it.
 */
package com.elmeno.nquire350main;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elmeno.nquiremainservice.NquireMainService;
import com.elmeno.nquiresyssettingsservice.NquireSysSettingsService;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * The host's part, here in Robolectric: CitService answers its two binds, the system settings
 * service stand-in answers CitGpio's, NFC hardware is present and the main service stand-in
 * listens. Run as a program (see README) it starts CitActivity with the default settings for
 * -Dseconds, prints the screen's texts whenever they change and delivers each line typed on
 * standard input as a built-in scanner read.
 */
@RunWith(RobolectricTestRunner.class)
public class CitHost {
    public CitService service;
    public ICitService cit;
    public NquireSysSettingsService sysSettings;
    public NquireMainService mainService;
    public ActivityController<CitActivity> controller;
    public CitActivity activity;

    /**
     * Exits with 0 only when the run test passes, after printing the stack trace of each failure.
     */
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(CitHost.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        // The deadline comes from the seconds system property and defaults to 600; for example,
        // -Dseconds=30 gives now plus 30000 ms.
        long end = System.currentTimeMillis() + 1000L * Integer.getInteger("seconds", 600);
        final BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        // readLine blocks, so stdin is read on its own thread and handed over through the queue;
        // the main loop only polls, which keeps every Robolectric call on the test thread.
        Thread stdin = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(System.in));
                    for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                        lines.add(line);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        // Daemon, so a readLine still blocked at the deadline does not keep the JVM running.
        stdin.setDaemon(true);
        stdin.start();

        hostPart();
        startScreen();
        String shown = "";
        while (System.currentTimeMillis() < end) {
            // Drains every line queued since the last pass, and each one becomes a single scan
            // with state "ok".
            for (String line = lines.poll(); line != null; line = lines.poll()) {
                scan(line, "ok");
            }
            // Moves the paused main looper forward by 50 ms of simulated time so timers posted by
            // the screen fire; the real sleep gives other threads time to work.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
            String texts = screenTexts();
            // Prints only on a change; because shown starts empty, the first non-empty screen is
            // always printed.
            if (!texts.equals(shown)) {
                System.out.println("screen: " + texts);
                shown = texts;
            }
        }
        stop();
    }

    public CitHost hostPart() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        service = Robolectric.buildService(CitService.class).create().get();
        // For each action, a bind with that action resolves to the CitService component and gets
        // back the binder that onBind returns for that intent.
        for (int action : new int[]{R.string.action_aidl_NQUIRE_CIT, R.string.action_binder_NQUIRE_CIT}) {
            Intent intent = new Intent(app, CitService.class).setAction(app.getString(action));
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                    new ComponentName(app, CitService.class), service.onBind(intent));
        }
        // cit wraps the AIDL binder taken straight from onBind, without going through a bind, so
        // tests can call the service directly.
        cit = ICitService.Stub.asInterface(service.onBind(
                new Intent(app.getString(R.string.action_aidl_NQUIRE_CIT))));

        sysSettings = new NquireSysSettingsService();
        // A bind carrying this action and component gets sysSettings back as its binder.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(NquireSysSettingsService.ACTION).setComponent(NquireSysSettingsService.COMPONENT),
                NquireSysSettingsService.COMPONENT, sysSettings);

        // Reporting the NFC feature lets NfcAdapter.getDefaultAdapter return an adapter, which
        // tests use to dispatch tags.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);

        mainService = new NquireMainService();
        mainService.start();
        return this;
    }

    public CitActivity startScreen() {
        // setup runs create, start, postCreate, resume and visible; idle then runs whatever those
        // steps posted.
        controller = Robolectric.buildActivity(CitActivity.class).setup();
        activity = controller.get();
        idle();
        return activity;
    }

    public void stop() {
        // controller is null when startScreen never ran.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        mainService.close();
    }

    public void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The built-in scanner's broadcast. */
    public void scan(String barcode, String state) {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("elmeno.action.SCANNER_RESULT")
                .putExtra("SCAN_BARCODE1", barcode)
                .putExtra("SCAN_STATE", state));
    }

    /** The texts a person sees on the screen, joined by " | ". */
    public String screenTexts() {
        List<String> texts = new ArrayList<>();
        collectTexts(activity.findViewById(android.R.id.content), texts);
        return String.join(" | ", texts);
    }

    private static void collectTexts(View view, List<String> texts) {
        // Views that are INVISIBLE or GONE are skipped together with their whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // TextView is checked first, so a Button reports its label; an ImageView adds nothing. For
        // example, "Pay?" followed by a Yes button gives "Pay? | Yes".
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectTexts(group.getChildAt(i), texts);
            }
        }
    }
}
