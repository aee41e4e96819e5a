package com.elmeno.nquire350main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Looper;
import android.os.Parcelable;
import android.view.KeyEvent;

import com.elmeno.nquire350main.utils.CommonConst;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.OutputStream;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** The start and what it joins: connection modes, inputs and the server's commands. */
@RunWith(RobolectricTestRunner.class)
public class CitActivityTest {
    private static final String IDLE = "Welcome | Please scan your barcode | or show your card";

    private CitHost host;

    @Before
    public void start() throws Exception {
        host = new CitHost().hostPart();
    }

    @After
    public void stop() {
        host.stop();
    }

    private void setProtocol(String mode, int tcpPort) throws Exception {
        host.cit.setProtocolParam(new JSONObject().put("Mode", mode).put("TCP port", String.valueOf(tcpPort)).toString());
        host.idle();
    }

    @Test
    public void startShowsIdleMessageAndServesTheTcpPort() throws Exception {
        host.startScreen();
        assertEquals(IDLE, host.screenTexts());
        assertEquals(ICitFunction.NquireWorkStatus.IDLE, host.activity.getCitWorkStatus());
        assertTrue(host.sysSettings.isObservingGpio());
        ServerPeer.connect(host, 9101).close();
    }

    @Test
    public void scansReachTheServerFormattedPerMiscSettings() throws Exception {
        host.startScreen();
        ServerPeer server = ServerPeer.connect(host, 9101);
        host.scan("4006381333931", "ok");
        assertEquals("4006381333931\n", server.await("\n"));

        // a one-byte message with no identifier: an RFID card number in binary takes this form
        host.cit.setMsgMisc(new JSONObject().put("Message encryption", "base64").toString());
        host.idle();
        CitRuntimeParams params = ReflectionHelpers.getField(host.activity, "citRuntimeParams");
        assertEquals("QQ==\n", new String(params.formatMsgForRemoteServer(new byte[]{'A'})));

        host.cit.setMsgMisc(new JSONObject().put("Use Custom NQuire identifier", "Yes").put("Custom NQuire identifier", "ID")
                .put("Message encryption", "base64").put("Scan event separator", "CRLF").toString());
        host.idle();
        host.scan("A", "ok");
        assertEquals("SURB\r\n", server.await("\n"));

        host.scan("", "ok");
        host.scan("123", "fail");
        server.assertNothingFor(300);
    }

    @Test
    public void eachTcpModeCarriesScansAndCommands() throws Exception {
        host.startScreen();
        ServerPeer server = ServerPeer.connect(host, 9101);
        server.close();
        try (ServerSocket remote = new ServerSocket(0)) {
            for (String mode : new String[]{"server", "TCP client", "client"}) {
                setProtocol(mode, mode.endsWith("client") ? remote.getLocalPort() : 9101);
                if (mode.endsWith("client")) {
                    server = ServerPeer.accept(host, remote);
                    server.sync();
                } else {
                    server = ServerPeer.connect(host, 9101);
                }
                host.scan(mode, "ok");
                assertEquals(mode + "\n", server.await("\n"));
                server.send("\u001b\u0025" + mode + " done");
                server.assertNothingFor(100);
                assertEquals(mode + " done", host.screenTexts());
                server.close();
            }

            setProtocol("TCP client on scan", remote.getLocalPort());
            host.scan("on scan", "ok");
            server = ServerPeer.accept(host, remote);
            assertEquals("on scan\n", server.await("\n"));
            server.send("\u001b\u0025answered");
            server.assertNothingFor(200);
            assertEquals("answered", host.screenTexts());
        }
    }

    @Test
    public void httpClientModeSendsScansAsQueriesAndRunsTheAnswer() throws Exception {
        final BlockingQueue<String> queries = new LinkedBlockingQueue<>();
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/cit", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws java.io.IOException {
                queries.add(URLDecoder.decode(exchange.getRequestURI().getRawQuery(), "UTF-8"));
                byte[] body = "<ESC>%Thank you".getBytes();
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
        });
        http.start();
        try {
            host.cit.setProtocolParam(new JSONObject().put("Mode", "HTTP client")
                    .put("remote server name", "http://127.0.0.1:" + http.getAddress().getPort() + "/cit").toString());
            host.startScreen();
            host.scan("4006381333931", "ok");
            host.idle();
            assertEquals("barcode=4006381333931", queries.poll(5, TimeUnit.SECONDS));
            for (long end = System.currentTimeMillis() + 5000; !host.screenTexts().equals("Thank you") && System.currentTimeMillis() < end; ) {
                host.idle();
                Thread.sleep(20);
            }
            assertEquals("Thank you", host.screenTexts());
        } finally {
            http.stop(0);
        }
    }

    // "UDP" binds the local port to the remote port number, so on one machine the app's channel
    // talks to itself: what it sends comes back to it and runs as the server's command.
    @Test
    public void udpModeSendsToTheRemotePortAndRunsWhatComesFromIt() throws Exception {
        int port;
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        host.cit.setProtocolParam(new JSONObject().put("Mode", "UDP").put("UDP port", String.valueOf(port)).toString());
        // the port is busy for a moment at the start
        try (DatagramSocket busy = new DatagramSocket(port)) {
            host.startScreen();
            Thread.sleep(300);
        }
        for (long end = System.currentTimeMillis() + 10000; !host.screenTexts().startsWith("echo") && System.currentTimeMillis() < end; ) {
            host.scan("\u001b\u0025echo", "ok");
            Thread.sleep(50);
            host.idle();
        }
        assertEquals("echo\n", host.screenTexts());
    }

    @Test
    public void deviceCommandsReachTheMainService() throws Exception {
        host.startScreen();
        ServerPeer server = ServerPeer.connect(host, 9101);
        server.send("\u001b\u005a\u001b\u005b1\u001b\u005d0\u001b\u005e\u001b\u00fe\u001b\u00e02026.12.18-01:02:03\u001b\u00e02026.12.17-10:11:12\u0003");
        String[] expected = {"{\"Remote Reboot\":0}", "{\"Remote Enable\\/Disable scanning\":{\"MODE\":49}}",
                "{\"Remote Sleep\\/Wakeup barcode scanner\":{\"MODE\":48}}", "{\"Remote Generate default beep\":0}",
                "{\"Remote show conf\":0}",
                "{\"Remote Set Time\":{\"year\":2026,\"month\":12,\"day\":18,\"hour\":1,\"minute\":2,\"second\":3}}",
                "{\"Remote Set Time\":{\"year\":2026,\"month\":12,\"day\":17,\"hour\":10,\"minute\":11,\"second\":12}}"};
        for (String request : expected) {
            JSONObject got = null;
            for (long end = System.currentTimeMillis() + 5000; got == null && System.currentTimeMillis() < end; ) {
                host.idle();
                got = host.mainService.requests.poll(20, TimeUnit.MILLISECONDS);
            }
            assertNotNull(request, got);
            assertEquals(request, got.toString());
        }

        server.send("\u001b\u00fc");
        java.net.InetAddress local = java.net.InetAddress.getLocalHost();
        assertEquals("NI" + local.getHostName() + " " + local.getHostAddress() + "\n", server.await("\n"));
    }

    @Test
    public void queryCommandsAnswerTheServer() throws Exception {
        ReflectionHelpers.setStaticField(Build.class, "DISPLAY", "NQuire300_V2.1.7.EN");
        host.startScreen();
        ServerPeer server = ServerPeer.connect(host, 9101);
        server.send("\u001b\u005f");
        assertEquals("2.1.7\n", server.await("\n"));
        // the replies' times are GMT on a device whose zone is not
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
        try {
            server.send("\u001b\u00fd");
            String state = server.await("\n");
            assertTrue(state.matches("NSnow:\"\\d{4}\\.\\d\\d\\.\\d\\d-\\d\\d:\\d\\d:\\d\\d\"\\|memfree:\\d+\n"));
            assertGmtNow(state.substring(7, 26));
            server.send("\u001b\u00e0");
            String time = server.await("\n");
            assertTrue(time.matches("\\d{4}\\.\\d\\d\\.\\d\\d-\\d\\d:\\d\\d:\\d\\d\n"));
            assertGmtNow(time.substring(0, 19));
        } finally {
            TimeZone.setDefault(zone);
        }
        // no GPIO files here: GpioUtils reads an input as high
        server.send("\u001b\u007f0");
        assertEquals("G01\n", server.await("\n"));
    }

    private static void assertGmtNow(String time) throws Exception {
        SimpleDateFormat gmt = new SimpleDateFormat("yyyy.MM.dd-HH:mm:ss", Locale.US);
        gmt.setTimeZone(TimeZone.getTimeZone("GMT"));
        assertTrue(time, Math.abs(gmt.parse(time).getTime() - System.currentTimeMillis()) < 60000);
    }

    @Test
    public void settingsChangesReachTheRunningScreen() throws Exception {
        host.startScreen();
        host.cit.setIdleMsg("{\"Idle Text1\":\"Hello\"}");
        host.cit.setDisplayBrightness(40);
        host.idle();
        assertEquals("Hello | Please scan your barcode | or show your card", host.screenTexts());
        assertEquals(0.4f, host.activity.getWindow().getAttributes().screenBrightness, 0.001);

        ServerPeer before = ServerPeer.connect(host, 9101);
        host.cit.restartRemoteCmdConnection();
        host.idle();
        ServerPeer after = ServerPeer.connect(host, 9101);
        host.scan("4006381333931", "ok");
        assertEquals("4006381333931\n", after.await("\n"));
        before.assertNothingFor(100);
    }

    @Test
    public void barcodeIdPutsTheTypePrefixBeforeScans() throws Exception {
        host.startScreen();
        ServerPeer server = ServerPeer.connect(host, 9101);
        host.cit.enableNqBarcodeId(true);
        Map<Integer, String> prefixes = new HashMap<>();
        prefixes.put(13, "EAN");
        host.cit.setBarcodeTypePrefix(prefixes);
        host.idle();
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("elmeno.action.SCANNER_RESULT")
                .putExtra("SCAN_BARCODE1", "4006381333931").putExtra("SCAN_STATE", "ok").putExtra("SCAN_BARCODE_TYPE", 13));
        assertEquals("EAN4006381333931\n", server.await("\n"));
    }

    @Test
    public void keyboardDigitsThenEnterSendUAndTheDigits() throws Exception {
        host.startScreen();
        ServerPeer server = ServerPeer.connect(host, 9101);
        for (int key : new int[]{KeyEvent.KEYCODE_4, KeyEvent.KEYCODE_2, KeyEvent.KEYCODE_DEL, KeyEvent.KEYCODE_7, KeyEvent.KEYCODE_ENTER}) {
            host.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals("U47\n", server.await("\n"));
        host.idle();
        assertEquals("you enterd 'U47 '", host.screenTexts());
    }

    @Test
    public void externalUsbScannerSendsItsBarcodeWithTheTypePrefix() throws Exception {
        host.cit.enableNqBarcodeId(true);
        host.startScreen();
        ServerPeer server = ServerPeer.connect(host, 9101);

        // a 0x1EAB scanner whose bulk-in endpoint takes one byte a packet
        UsbEndpoint in = new UsbEndpoint(UsbConstants.USB_DIR_IN | 1, UsbConstants.USB_ENDPOINT_XFER_BULK, 1, 0);
        UsbInterface intf = new UsbInterface(0, 0, "serial", UsbConstants.USB_CLASS_CDC_DATA, 0, 0);
        intf.setEndpoints(new Parcelable[]{in});
        UsbConfiguration config = new UsbConfiguration(1, "config", 0, 0);
        config.setInterfaces(new Parcelable[]{intf});
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x1EAB, 0x0D02, 0, 0, 0, "Newland", "scanner",
                "1.0", new UsbConfiguration[]{config}, "0001", false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "0001";
                    }
                });
        Context app = RuntimeEnvironment.getApplication();
        shadowOf((UsbManager) app.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, true);
        app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
        host.idle();
        app.sendBroadcast(new Intent("com.android.example.USB_PERMISSION").putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
        host.idle();

        Object mgr = ReflectionHelpers.getField(ReflectionHelpers.getField(host.activity, "citExternalBarcodeScanner"),
                "externalUsbBarcodeScannerMgr");
        UsbDeviceConnection connection = ReflectionHelpers.getField(mgr, "connection");
        shadowOf(connection).writeIncomingData("]E04006381333931".getBytes());
        // Robolectric's pipe behind the endpoint wakes its reader within a second; then the
        // scanner manager's 300 ms end-of-barcode wait runs on the looper clock.
        Thread.sleep(1500);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertEquals("G4006381333931\n", server.await("\n"));
    }

    @Test
    public void gpioChangeSendsPrefixPinAndState() throws Exception {
        host.startScreen();
        ServerPeer server = ServerPeer.connect(host, 9101);
        host.sysSettings.switchChanged(RuntimeEnvironment.getApplication(), "INPIN2", "0");
        assertEquals("G10\n", server.await("\n"));

        // polled: no GPIO files here, so both inputs read high
        host.cit.setGpioParam(new JSONObject().put("Method", "Poll").put("Append event counter", "Yes").toString());
        host.idle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        String polled = server.await("\n");
        polled += polled.length() < 12 ? server.await("\n") : "";
        // each send has a thread of its own, so the two may come in either order
        assertTrue(polled, polled.equals("G01 1\nG11 2\n") || polled.equals("G11 2\nG01 1\n"));
    }

    @Test
    public void programModeStopsScansUntilIdle() throws Exception {
        host.startScreen();
        ServerPeer server = ServerPeer.connect(host, 9101);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(CommonConst.BROADCAST_ACTION_INTO_PROGRAM_MODE));
        host.idle();
        assertEquals(ICitFunction.NquireWorkStatus.PROGRAMMING, host.activity.getCitWorkStatus());
        host.scan("4006381333931", "ok");
        server.assertNothingFor(300);

        server.send("\u001b\u00f3");
        server.assertNothingFor(100);
        host.scan("4006381333931", "ok");
        assertEquals("4006381333931\n", server.await("\n"));
    }
}
