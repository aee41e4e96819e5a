package com.elmeno.nquire350main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.time.Duration;

/** The screen: the server's display commands, idle and error timing, print, buttons, pictures. */
@RunWith(RobolectricTestRunner.class)
public class CitScreenTest {
    private static final String IDLE = "Welcome | Please scan your barcode | or show your card";
    private static final String ERROR = "Sorry | No answer from the server";
    private static final int SMALL = CitRuntimeParams.convertY(18);
    private static final int LARGE = CitRuntimeParams.convertY(28);

    private CitHost host;
    private ServerPeer server;

    @Before
    public void start() throws Exception {
        host = new CitHost().hostPart();
        host.startScreen();
        server = ServerPeer.connect(host, 9101);
    }

    @After
    public void stop() {
        host.stop();
    }

    private void advance(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private void show(String block) throws Exception {
        String before = host.screenTexts();
        server.send(block);
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; ) {
            host.idle();
            if (txtLayer().getVisibility() == View.VISIBLE && !host.screenTexts().equals(before)) {
                return;
            }
            Thread.sleep(10);
        }
    }

    private RelativeLayout txtLayer() {
        return (RelativeLayout) host.activity.findViewById(R.id.txt_layer);
    }

    private static void assertPlaced(View view, int left, int top, int rule) {
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view.getLayoutParams();
        assertEquals(left, params.leftMargin);
        assertEquals(top, params.topMargin);
        if (rule != 0) {
            assertEquals(RelativeLayout.TRUE, params.getRule(rule));
        }
    }

    @Test
    public void displayBlockDrawsTextAtThePixelPositionWithFontAndAlignment() throws Exception {
        show("\u001b\u0025\u001b\u002c\n\u0014\u001b\u00421\u001b\u002e1Total");
        TextView title = (TextView) txtLayer().getChildAt(0);
        assertEquals("Total", host.screenTexts());
        assertEquals(LARGE, title.getTextSize(), 0);
        assertPlaced(title, 10 * CitRuntimeParams.PIXEL_CMD_X_UNIT, 20 * CitRuntimeParams.PIXEL_CMD_Y_UNIT, RelativeLayout.CENTER_HORIZONTAL);

        show("\u001b\u0024\u001b\u002721First\u001b\u002e2Second");
        assertEquals("First | Second", host.screenTexts());
        assertPlaced(txtLayer().getChildAt(0), 2 * CitRuntimeParams.CURSOR_CMD_X_UNIT, SMALL, 0);
        assertPlaced(txtLayer().getChildAt(1), 2 * CitRuntimeParams.CURSOR_CMD_X_UNIT, 2 * SMALL, RelativeLayout.ALIGN_PARENT_RIGHT);
        assertEquals(SMALL, ((TextView) txtLayer().getChildAt(1)).getTextSize(), 0);

        advance(2900);
        assertEquals("First | Second", host.screenTexts());
        advance(200);
        assertEquals(IDLE, host.screenTexts());
    }

    @Test
    public void unansweredScanShowsTheErrorMessageAnsweredOneDoesNot() throws Exception {
        host.scan("4006381333931", "ok");
        server.await("\n");
        advance(900);
        assertEquals(IDLE, host.screenTexts());
        advance(200);
        assertEquals(ERROR, host.screenTexts());
        advance(3000);
        assertEquals(IDLE, host.screenTexts());

        host.scan("4006381333931", "ok");
        server.await("\n");
        show("\u001b\u0024Price 1.99");
        advance(1000);
        assertEquals("Price 1.99", host.screenTexts());
    }

    @Test
    public void unansweredScanInTcpClientModeShowsTheErrorMessage() throws Exception {
        try (ServerSocket remote = new ServerSocket(0)) {
            host.cit.setProtocolParam(new JSONObject().put("Mode", "TCP client").put("TCP port", String.valueOf(remote.getLocalPort())).toString());
            host.idle();
            ServerPeer client = ServerPeer.accept(host, remote);
            client.sync();
            host.scan("4006381333931", "ok");
            client.await("\n");
            advance(1100);
            assertEquals(ERROR, host.screenTexts());
        }
    }

    @Test
    public void failedTcpClientSendShowsTheErrorAtOnceAndIsSentAgain() throws Exception {
        int port;
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        host.cit.setMsgMisc(new JSONObject().put("Reconnect timeout", "3").toString());
        host.cit.setProtocolParam(new JSONObject().put("Mode", "TCP client").put("TCP port", String.valueOf(port)).toString());
        host.cit.enableNqBarcodeId(true);
        host.idle();
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("elmeno.action.SCANNER_RESULT")
                .putExtra("SCAN_BARCODE1", "4006381333931").putExtra("SCAN_STATE", "ok").putExtra("SCAN_BARCODE_TYPE", 13));
        host.idle();
        assertEquals(ERROR, host.screenTexts());

        try (ServerSocket remote = new ServerSocket(port)) {
            ServerPeer resent = ServerPeer.accept(host, remote);
            // resent as first sent, with the type prefix
            assertEquals("J4006381333931\n", resent.await("\n"));
        }
    }

    @Test
    public void printShowsItsTextForItsTimeout() throws Exception {
        assertTrue(host.cit.print("Total 9.99", 40, (byte) 1, 2000));
        host.idle();
        TextView text = (TextView) txtLayer().getChildAt(0);
        assertEquals("Total 9.99", host.screenTexts());
        assertEquals(40, text.getTextSize(), 0);
        assertPlaced(text, 0, 0, RelativeLayout.CENTER_HORIZONTAL);
        advance(1900);
        assertEquals("Total 9.99", host.screenTexts());
        advance(200);
        assertEquals(IDLE, host.screenTexts());
    }

    @Test
    public void touchButtonSendsPrefixAndKeyThenIdleAfterKeyboardTimeout() throws Exception {
        show("\u001b\u0024Pay?\u001b\u00f2Y\u0000\u0028Yes\u001b\u00f2N\u0078\u0028");
        assertEquals("Pay? | Yes | N", host.screenTexts());
        Button yes = (Button) txtLayer().getChildAt(1);
        assertEquals(CitRuntimeParams.TOUCH_AREA_WIDTH, yes.getLayoutParams().width);
        assertPlaced(txtLayer().getChildAt(2), 0x78 * CitRuntimeParams.PIXEL_CMD_X_UNIT, 0x28 * CitRuntimeParams.PIXEL_CMD_Y_UNIT, 0);

        yes.performClick();
        assertEquals("KY\n", server.await("\n"));
        assertEquals(ICitFunction.NquireWorkStatus.KEYBOARD, host.activity.getCitWorkStatus());
        advance(59900);
        assertEquals("Pay? | Yes | N", host.screenTexts());
        advance(200);
        assertEquals(IDLE, host.screenTexts());
        assertEquals(ICitFunction.NquireWorkStatus.IDLE, host.activity.getCitWorkStatus());
    }

    @Test
    public void pictureCommandShowsAPictureThatDecodes() throws Exception {
        File picture = File.createTempFile("logo", ".png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(8, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        show("\u001b\u0024\u001b\u00f0\u0005\u0006" + picture.getPath());
        ImageView image = (ImageView) txtLayer().getChildAt(0);
        assertEquals(8, image.getDrawable().getIntrinsicWidth());
        assertPlaced(image, 5 * CitRuntimeParams.PIXEL_CMD_X_UNIT, 6 * CitRuntimeParams.PIXEL_CMD_Y_UNIT, 0);
    }

    @Test
    public void timeoutEventShowsAfterItsDelayAndAnswersAfterItsTimeout() throws Exception {
        server.send("\u001b\u00f4E23NOSALE\u0003");
        server.assertNothingFor(100);
        advance(1900);
        assertEquals(IDLE, host.screenTexts());
        advance(200);
        assertEquals(ERROR, host.screenTexts());
        advance(2700);
        server.assertNothingFor(100);
        advance(200);
        assertEquals("NOSALE\n", server.await("\n"));
    }

    @Test
    public void showIdleClearTextLayerAndBacklightCommands() throws Exception {
        show("\u001b\u0024Hello");
        server.send("\u001b\u00f5");
        server.assertNothingFor(100);
        assertEquals(0, txtLayer().getChildCount());
        server.send("\u001b\u00f3");
        server.assertNothingFor(100);
        assertEquals(IDLE, host.screenTexts());

        server.send("\u001b\\0");
        server.assertNothingFor(100);
        assertEquals(0f, host.activity.getWindow().getAttributes().screenBrightness, 0);
        server.send("\u001b\\1");
        server.assertNothingFor(100);
        assertEquals(0.8f, host.activity.getWindow().getAttributes().screenBrightness, 0.001);
    }
}
