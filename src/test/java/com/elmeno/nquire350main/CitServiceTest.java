/*
 * Binds CitService under Robolectric twice: once through the AIDL action as the ICitService that
 * every test calls, and once through the local binder action, only to attach a listener. The
 * listener is a dynamic proxy that records each callback as text in heard, so a test can check
 * which events fired and in what order. Each test idles the main looper before it reads heard, so
 * events posted there are counted.
 */
package com.elmeno.nquire350main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.elmeno.nquire350main.net.OnNquireMainServiceEventListener;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The settings job, through CitService as a client binds it. */
@RunWith(RobolectricTestRunner.class)
public class CitServiceTest {
    private CitService service;
    private ICitService cit;
    /**
     * Each entry is the method name, followed by a space and the first argument when the call has
     * arguments. JUnit makes a new instance for each test, so the list starts empty every time.
     */
    private final List<String> heard = new ArrayList<>();

    @Before
    public void bind() {
        service = Robolectric.buildService(CitService.class).create().get();
        cit = ICitService.Stub.asInterface(service.onBind(new Intent(service.getString(R.string.action_aidl_NQUIRE_CIT))));
        // The binder action must give a CitServiceBinder, or this cast throws ClassCastException
        // and every test fails in setup.
        CitService.CitServiceBinder local = (CitService.CitServiceBinder) service.onBind(
                new Intent(service.getString(R.string.action_binder_NQUIRE_CIT)));
        local.setOnNquireMainServiceEventListener((OnNquireMainServiceEventListener) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[]{OnNquireMainServiceEventListener.class},
                new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        // The args array is null for callbacks without parameters, which then
                        // record their bare name. Only the first argument is kept, as in
                        // "OnDisplayBrightnessUpdated 0".
                        heard.add(method.getName() + (args == null ? "" : " " + args[0]));
                        return null;
                    }
                }));
    }

    @Test
    public void sectionSettingsStoreKnownKeysAndTellTheScreen() throws Exception {
        assertEquals("Welcome", new JSONObject(cit.getIdleMsg()).getString("Idle Text1"));
        assertEquals("TCP server", new JSONObject(cit.getProtocolParam()).getString("Mode"));

        // This returns true even though "Bogus" is unknown: the known key is stored under its
        // short name, and the unknown key is dropped.
        assertTrue(cit.setIdleMsg("{\"Idle Text1\":\"Hello\",\"Bogus\":\"x\"}"));
        shadowOf(Looper.getMainLooper()).idle();

        JSONObject idle = new JSONObject(cit.getIdleMsg());
        assertEquals("Hello", idle.getString("Idle Text1"));
        assertFalse(idle.has("Bogus"));
        assertFalse(idle.has("Messages Idle message Idle Text1"));
        assertEquals(1, heard.size());
        assertTrue(heard.get(0).startsWith("OnIdleMsgUpdated {"));

        // nothing known: stored nothing, nobody told
        assertTrue(cit.setErrMsg("{\"Bogus\":\"x\"}"));
        // Text that is not JSON is refused with false. The call above got true for JSON that holds
        // no known key, yet neither call fires an event, so the count stays at 1.
        assertFalse(cit.setMsgMisc("not json"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, heard.size());

        // An action other than the two above binds nothing.
        assertNull(service.onBind(new Intent("some.other.action")));
    }

    @Test
    public void brightnessOutsideZeroToHundredIsRefused() throws Exception {
        // The accepted range is 0 to 100 inclusive. Both 101 and -1 fail and leave the default of
        // 80 in place, while 0 at the edge succeeds.
        assertFalse(cit.setDisplayBrightness(101));
        assertFalse(cit.setDisplayBrightness(-1));
        assertEquals(80, cit.getDisplayBrightness());
        assertTrue(cit.setDisplayBrightness(0));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, cit.getDisplayBrightness());
        // Refused calls fire no event, so only the accepted 0 is heard.
        assertEquals("[OnDisplayBrightnessUpdated 0]", heard.toString());
    }

    @Test
    public void barcodePrefixesSetGetAndReset() throws Exception {
        assertFalse(cit.isNqBarcodeIdEnable());
        assertTrue(cit.enableNqBarcodeId(true));
        assertTrue(cit.isNqBarcodeIdEnable());

        Map<?, ?> prefixes = cit.getAllBarcodeTypePrefix();
        // The default map holds 25 barcode types, and type 13 has the prefix "J".
        assertEquals(25, prefixes.size());
        assertEquals("J", prefixes.get(13));

        Map<Integer, String> change = new HashMap<>();
        change.put(13, "EAN");
        assertTrue(cit.setBarcodeTypePrefix(change));
        assertEquals("EAN", cit.getAllBarcodeTypePrefix().get(13));

        assertTrue(cit.setDefaultBarcodeTypePrefix());
        assertEquals("J", cit.getAllBarcodeTypePrefix().get(13));
        shadowOf(Looper.getMainLooper()).idle();
        // The three setters fire in call order. Getters and isNqBarcodeIdEnable fire nothing, and
        // the prefix events carry no argument.
        assertEquals("[onEnableNqBarcodeId true, onBarcodeTypePrefixUpdated, onBarcodeTypePrefixUpdated]", heard.toString());
    }
}
