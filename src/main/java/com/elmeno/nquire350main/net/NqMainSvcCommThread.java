/*
 * Runs a worker thread with its own Looper that sends JSON messages as UDP datagrams to a service
 * on the loopback address at CommonConst.MAIN_SERVICE_PORT. Each message gets a fresh socket, and
 * the thread can wait briefly for one JSON reply. run() creates the Looper and a Handler and
 * publishes them into two wrapper objects under their own locks. sendToMainSvc posts each send
 * onto that Handler, so sends run one at a time in posting order, and stopThread ends the loop.
 * Calls to sendToMainSvc made before run() has created the Handler, or after the thread has not
 * been started, are silently dropped.
 */
package com.elmeno.nquire350main.net;

import android.os.Handler;
import android.os.Looper;

import com.elmeno.nquire350main.utils.CommonConst;
import com.elmeno.nquire350main.utils.NquireLog;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;

import org.json.JSONObject;

public class NqMainSvcCommThread extends Thread {
    private final String LOGCAT_TAG = getClass().getSimpleName();
    /**
     * The wrapper gives synchronized a fixed, non-null object to lock while the Looper reference
     * inside it is still null.
     */
    private LooperWrap threadLooper = new LooperWrap();
    private HandlerWarp threadHandler = new HandlerWarp();

    public void stopThread() {
        synchronized (threadLooper) {
            if (threadLooper.looper != null) {
                // quitSafely lets messages already due finish before loop() returns, and then
                // run() logs the end of the thread.
                threadLooper.looper.quitSafely();
            }
        }
    }

    public void sendToMainSvc(final JSONObject jsonObject, final OnRecvReplyListener onRecvReplyListener) {
        synchronized (threadHandler) {
            // While the Handler is still null, the message is discarded without any error or
            // callback.
            if (threadHandler.handler != null)
            threadHandler.handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        DatagramSocket datagramSocket = null;
                                        try {
                                            datagramSocket = new DatagramSocket();
                                            // connect fixes the peer, so the packet sent below
                                            // needs no address and receive only accepts datagrams
                                            // from that port.
                                            datagramSocket.connect(new InetSocketAddress("127.0.0.1", CommonConst.MAIN_SERVICE_PORT));
                                            // receive waits at most 1500 ms, after which a
                                            // SocketTimeoutException lands in the catch below and
                                            // the listener is never called.
                                            datagramSocket.setSoTimeout(1500);
                                            byte[] data = jsonObject.toString().getBytes();
                                            datagramSocket.send(new DatagramPacket(data, 0, data.length));

                                            if (onRecvReplyListener != null) {
                                                // A reply longer than 1024 bytes is cut to that
                                                // size, and the cut JSON then normally fails to
                                                // parse and ends in the catch.
                                                byte[] recvBuf = new byte[1024];
                                                DatagramPacket inPack = new DatagramPacket(recvBuf, recvBuf.length);
                                                datagramSocket.receive(inPack);
                                                if (inPack.getLength() > 0) {
                                                    // The reply is decoded with the platform default
                                                    // charset, matching how the request was encoded with
                                                    // getBytes().
                                                    JSONObject replyJson = new JSONObject(new String(inPack.getData(), inPack.getOffset(), inPack.getLength()));
                                                    onRecvReplyListener.onRecv(replyJson);
                                                }
                                            }
                                        } catch (Exception e) {
                                            // Any socket, timeout or JSON failure is only printed,
                                            // so the caller gets no signal beyond the missing
                                            // callback.
                                            e.printStackTrace();
                                        } finally {
                                            if (datagramSocket != null)
                                                datagramSocket.close();
                                        }
                                    }
                                });
        }
    }

    public void run() {
        NquireLog.d(LOGCAT_TAG, "thread start");
        // Looper.prepare must come before new Handler(), because the no-argument Handler binds to
        // the current thread's Looper.
        Looper.prepare();
        synchronized (threadLooper) {
            threadLooper.looper = Looper.myLooper();
        }
        synchronized (threadHandler) {
            threadHandler.handler = new Handler();
        }
        // Blocks, processing posted sends, until stopThread quits the Looper.
        Looper.loop();
        NquireLog.d(LOGCAT_TAG, "thread end");
    }

    private class LooperWrap {
        public Looper looper = null;
    }

    private class HandlerWarp {
        public Handler handler = null;
    }

    public interface OnRecvReplyListener {
        void onRecv(JSONObject replyJson);
    }
}
