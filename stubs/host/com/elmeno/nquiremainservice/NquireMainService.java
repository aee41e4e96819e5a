/*
 * Stand-in for the device's own main service, which the app's NqMainSvcCommThread sends JSON
 * requests to on UDP 127.0.0.1:6321. "Remote Get discovery" is answered with this machine's host
 * name and address; every other request (reboot, beep, scanning, scanner sleep, set time, show
 * configuration) is printed as the action the device would take.
 */
package com.elmeno.nquiremainservice;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONObject;

public class NquireMainService extends Thread {
    public static final int PORT = 6321;
    private static final String DISCOVERY = "Remote Get discovery";
    private static final Map<String, String> ACTIONS = new HashMap<>();

    static {
        ACTIONS.put("Remote Reboot", "reboot");
        ACTIONS.put("Remote Generate default beep", "beep");
        ACTIONS.put("Remote Enable/Disable scanning", "switch scanning");
        ACTIONS.put("Remote Sleep/Wakeup barcode scanner", "put the barcode scanner to sleep or wake it");
        ACTIONS.put("Remote Set Time", "set its clock");
        ACTIONS.put("Remote show conf", "show its configuration");
    }

    private final DatagramSocket socket;
    /** Every request received, in order. */
    public final BlockingQueue<JSONObject> requests = new LinkedBlockingQueue<>();

    public NquireMainService() throws SocketException {
        super("main service stand-in");
        socket = new DatagramSocket(null);
        socket.setReuseAddress(true);
        socket.bind(new InetSocketAddress("127.0.0.1", PORT));
        setDaemon(true);
    }

    @Override
    public void run() {
        byte[] buf = new byte[1024];
        while (!socket.isClosed()) {
            try {
                DatagramPacket packet = new DatagramPacket(buf, buf.length);
                socket.receive(packet);
                JSONObject request = new JSONObject(new String(packet.getData(), 0, packet.getLength()));
                requests.add(request);
                if (request.has(DISCOVERY)) {
                    InetAddress local = InetAddress.getLocalHost();
                    byte[] reply = new JSONObject().put(DISCOVERY, local.getHostName() + " " + local.getHostAddress())
                            .toString().getBytes();
                    socket.send(new DatagramPacket(reply, reply.length, packet.getSocketAddress()));
                } else {
                    String key = request.keys().next();
                    String action = ACTIONS.containsKey(key) ? ACTIONS.get(key) : "ignore an unknown request";
                    System.out.println("main service: the device would " + action + " (" + request + ")");
                }
            } catch (Exception e) {
                if (!socket.isClosed()) {
                    e.printStackTrace();
                }
            }
        }
    }

    public void close() {
        socket.close();
    }
}
