package com.elmeno.nquire350main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;

/**
 * The remote server's end of one TCP connection, on loopback. While it waits it keeps the app's
 * main looper running, since the app answers there.
 */
public class ServerPeer {
    private final CitHost host;
    private final Socket socket;
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();
    private boolean closed = false;

    private ServerPeer(CitHost host, Socket socket) throws IOException {
        this.host = host;
        this.socket = socket;
        socket.setSoTimeout(20);
    }

    /** Connects to the app as TCP server. */
    public static ServerPeer connect(CitHost host, int port) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            try {
                ServerPeer peer = new ServerPeer(host, new Socket("127.0.0.1", port));
                peer.sync();
                return peer;
            } catch (IOException e) {
                // refused, or reset by a listener that was closing
                if (System.currentTimeMillis() > end) {
                    throw e;
                }
                host.idle();
                Thread.sleep(20);
            }
        }
    }

    /** Takes the app's connection to the server's port. */
    public static ServerPeer accept(CitHost host, ServerSocket server) throws Exception {
        server.setSoTimeout(20);
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; ) {
            try {
                return new ServerPeer(host, server.accept());
            } catch (SocketTimeoutException e) {
                host.idle();
            }
        }
        throw new AssertionError("the app did not connect");
    }

    /** Waits until the app reads from this connection: a time query gets its answer. */
    public void sync() throws Exception {
        send(new byte[]{0x1b, (byte) 0xe0});
        await("\n");
    }

    public void send(byte[] data) throws IOException {
        socket.getOutputStream().write(data);
        socket.getOutputStream().flush();
    }

    public void send(String text) throws IOException {
        send(text.getBytes(StandardCharsets.ISO_8859_1));
    }

    /** Waits until what came in ends with the given text, and returns it all (ISO 8859-1). */
    public String await(String ending) throws Exception {
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; ) {
            readSome();
            String text = received.toString("ISO-8859-1");
            if (text.endsWith(ending)) {
                received.reset();
                return text;
            }
            if (closed) {
                throw new SocketException("closed by the app after \"" + text + "\"");
            }
            host.idle();
        }
        fail("received \"" + received.toString("ISO-8859-1") + "\", expected it to end with \"" + ending + "\"");
        return null;
    }

    public void assertNothingFor(long millis) throws Exception {
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; ) {
            readSome();
            host.idle();
        }
        assertEquals("", received.toString("ISO-8859-1"));
    }

    private void readSome() throws IOException {
        byte[] buf = new byte[4096];
        try {
            int n = closed ? 0 : socket.getInputStream().read(buf);
            if (n > 0) {
                received.write(buf, 0, n);
            }
            closed |= n < 0;
        } catch (SocketTimeoutException e) {
            // nothing yet
        } catch (SocketException e) {
            closed = true;
        }
    }

    public void close() throws IOException {
        socket.close();
    }
}
