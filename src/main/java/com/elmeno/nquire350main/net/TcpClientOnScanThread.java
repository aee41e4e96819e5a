/*
 * Sends each message to a TCP server over a short-lived connection and passes back whatever reply
 * arrives in time. send2ReomteServer posts the bytes to a Handler bound to this thread's Looper.
 * handleMessage then runs connectThenSend on this thread, one message at a time. Each call opens a
 * fresh non-blocking channel and waits up to mSockTimeout for the connect. It then writes the
 * whole message, waits up to mSockTimeout again for data, hands what was read to processInput and
 * closes everything. stopRemoteCmdThread quits the Looper, which ends run().
 */
package com.elmeno.nquire350main.net;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.elmeno.nquire350main.utils.NquireLog;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Set;

public class TcpClientOnScanThread extends RemoteCmdThread {
    private final String LOGCAT_TAG = getClass().getSimpleName();
    private Looper mLooper = null;
    private final Object mLockLooper = new Object();
    private boolean mStopRequested = false;
    private String mRemoteIp;
    private int mTcpPort;

    /**
     * Stays null until run() creates it, so messages sent before then are dropped rather than
     * queued; lockMsgHandler guards both its creation and every post.
     */
    private Handler msgHandler = null;
    private final Object lockMsgHandler = new Object();

    /**
     * Milliseconds, used for both the connect wait and the reply wait, so one message can hold
     * this thread for about 3000 + 3000 = 6000 ms before the next queued one is handled.
     */
    private int mSockTimeout;
    /**
     * The only message code handleMessage acts on; any other code returns false.
     */
    private final static int MSG_CONNECT_THEN_SEND = 5701;

    public TcpClientOnScanThread(String tcpIp, int tcpPort, OnRecvRemoteCmdListener listener) {
        super(listener);
        mRemoteIp = tcpIp;
        mTcpPort = tcpPort;
        mSockTimeout = 3000;
    }

    @Override
    public void send2ReomteServer(byte[] msg) {
        synchronized (lockMsgHandler){
            if(msgHandler != null) {
                // The copy keeps the queued bytes fixed even if the caller reuses its array after
                // this returns.
                msgHandler.obtainMessage(MSG_CONNECT_THEN_SEND, Arrays.copyOf(msg, msg.length)).sendToTarget();
            }
        }
    }

    @Override
    public void reply2ReomteServer(String msg, Object channel) {
        // not implemented
    }

    @Override
    public void reply2ReomteServer(byte[] msg, Object channel) {
        // not implemented
    }

    @Override
    public void send2ReomteServer(String msg) {
        synchronized (lockMsgHandler){
            if(msgHandler != null) {
                msgHandler.obtainMessage(MSG_CONNECT_THEN_SEND, msg.getBytes()).sendToTarget();
            }
        }
    }

    @Override
    public void stopRemoteCmdThread() {
        synchronized (mLockLooper) {
            // A stop that comes before run() has stored its looper is kept for run() to apply.
            mStopRequested = true;
            if (mLooper != null)
                mLooper.quitSafely();
        }
    }

    @Override
    public void run() {
        NquireLog.d(LOGCAT_TAG, "thread start");
        Looper.prepare();
        synchronized(mLockLooper){
            mLooper = Looper.myLooper();
            if (mStopRequested)
                mLooper.quitSafely();
        }

        synchronized (lockMsgHandler){
            // The Handler binds to the Looper prepared above on this thread, so connectThenSend
            // always runs here, one message after another in posting order.
            msgHandler = new Handler(new Handler.Callback(){
                @Override
                public boolean handleMessage(Message msg) {
                    switch(msg.what){
                        case MSG_CONNECT_THEN_SEND:
                            connectThenSend((byte[])msg.obj);
                            return true;

                        default:
                            return false;
                    }
                }
            });
        }
        Looper.loop();

        NquireLog.d(LOGCAT_TAG, "thread end");
    }

    private void connectThenSend(byte[] msg){
        Selector selector = null;
        SocketChannel tcpChannel = null;
        try {
            selector = Selector.open();
            tcpChannel = SocketChannel.open();
            tcpChannel.configureBlocking(false);
            tcpChannel.connect(new InetSocketAddress(mRemoteIp, mTcpPort));
            NquireLog.i(LOGCAT_TAG, "connnecting. remote ip:" + mRemoteIp + " remote tcp port:" + mTcpPort);

            int interestOps;
            // A non-blocking connect can finish at once; then the message is written straight away
            // and the channel is registered only for reads.
            if(tcpChannel.isConnectionPending()) {
                interestOps = SelectionKey.OP_CONNECT;
            } else {
                interestOps = SelectionKey.OP_READ;
            }

            tcpChannel.register(selector, interestOps);

            // write
            if(SelectionKey.OP_READ == interestOps) {
                ByteBuffer sendBuffer = ByteBuffer.wrap(msg);
                ((Buffer) sendBuffer).limit(sendBuffer.capacity());
                ((Buffer) sendBuffer).position(0);
                // A non-blocking write may take only part of the buffer, so it is repeated.
                while (sendBuffer.hasRemaining()) {
                    tcpChannel.write(sendBuffer);
                }
            } else {
                // wait for connect
                int rv = selector.select(mSockTimeout);
                if(rv>0) {
                    Set<SelectionKey> keys = selector.selectedKeys();
                    Iterator<SelectionKey> iter = keys.iterator();
                    while (iter.hasNext()) {
                        SelectionKey key = iter.next();
                        iter.remove();

                        if (key.isConnectable()) {
                            SocketChannel channel = (SocketChannel) key.channel();
                            if (!channel.finishConnect()) {
                                throw new Exception("failed to connect to the tcp server...");
                            }

                            Socket socket = channel.socket();
                            NquireLog.i(LOGCAT_TAG, "connnected. remote ip:" + socket.getInetAddress().toString() + " remote tcp port:" + socket.getPort() + " local ip:" + socket.getLocalAddress().toString() + " local tcp port:" + socket.getLocalPort());
                            // Switching the key to OP_READ makes the select below wake on the
                            // reply rather than on the finished connect.
                            key.interestOps(SelectionKey.OP_READ);

                            ByteBuffer sendBuffer = ByteBuffer.wrap(msg);
                            ((Buffer) sendBuffer).limit(sendBuffer.capacity());
                            ((Buffer) sendBuffer).position(0);
                            while (sendBuffer.hasRemaining()) {
                                tcpChannel.write(sendBuffer);
                            }
                        }
                    }
                }
            }

            // wait for read
            int rv = selector.select(mSockTimeout);
            if(rv>0) {
                Set<SelectionKey> keys = selector.selectedKeys();
                Iterator<SelectionKey> iter = keys.iterator();
                while (iter.hasNext()) {
                    SelectionKey key = iter.next();
                    iter.remove();

                    if (key.isReadable()) {
                        SocketChannel socket = (SocketChannel) key.channel();
                        byte[] recvByte = new byte[4096];
                        ByteBuffer recvBuffer = ByteBuffer.wrap(recvByte);
                        // Reads until read returns 0 (nothing more for now), -1 (server closed) or
                        // the 4096-byte array is full, so at most 4096 bytes reach processInput.
                        while (socket.read(recvBuffer)>0){
                        }

                        if(recvBuffer.position()>0) {
                            ((Buffer) recvBuffer).flip();
                            // After flip the limit equals the byte count, e.g. a 12-byte reply
                            // gives limit 12; the source is null because the channel is closed in
                            // finally and cannot carry a reply.
                            processInput(recvByte, recvBuffer.limit(), null);
                        }
                    }
                }
            }
        } catch (Exception e){
            NquireLog.i(LOGCAT_TAG, e.getMessage());
            e.printStackTrace();
        } finally {
            // Runs on success and failure alike, so each call closes the selector and channel it
            // opened.
            if(null != selector){
                try {
                    selector.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if(null != tcpChannel){
                try {
                    tcpChannel.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
