/*
 * Keeps one long-lived TCP connection to a server and reconnects after failures until stopped.
 * run() opens a selector and a non-blocking channel, then waits first for the connect and then for
 * incoming data. Each read goes to processInput with a source naming this thread and the channel.
 * On a read or connect failure it closes the channel, pauses 2 seconds and connects again. Sends
 * and replies each run on a new short thread: sends write to mTcpChannel under mTcpChannelLock,
 * and replies write to the channel given in the source.
 */
package com.elmeno.nquire350main.net;

import android.util.Log;

import com.elmeno.nquire350main.utils.NquireFileOpr;
import com.elmeno.nquire350main.utils.NquireLog;

import java.io.IOException;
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

import static android.content.ContentValues.TAG;

public class TcpClientThread extends RemoteCmdThread {
    private final String LOGCAT_TAG = getClass().getSimpleName();
    /**
     * Read by run() on each pass and cleared by stopRemoteCmdThread from another thread; volatile
     * so run() sees the change.
     */
    private volatile boolean mNeedRetry = true;
    private String mRemoteIp;
    private int mTcpPort;
    /**
     * Shared with stopRemoteCmdThread; it is opened, closed and nulled only while mSelectorLock is
     * held.
     */
    private Selector mSelector = null;
    private final Object mSelectorLock = new Object();
    /**
     * Null when no connection exists; run() creates it, destoryTcpChannel closes and clears it,
     * and send threads write to it, all under mTcpChannelLock.
     */
    private SocketChannel mTcpChannel = null;
    private final Object mTcpChannelLock = new Object();
    /**
     * True only from a successful finishConnect until the next failure, pause or stop; send
     * threads read it to pick the status text they save.
     */
    private volatile boolean isTcpClientConnected = false;
    private final Object misTcpConnectLock = new Object();

    public TcpClientThread(String tcpIp, int tcpPort, OnRecvRemoteCmdListener listener) {
        super(listener);
        mRemoteIp = tcpIp;
        mTcpPort = tcpPort;
    }

    @Override
    public void send2ReomteServer(byte[] msg) {
        // Each call gets its own thread, so two quick sends may reach the socket in either order;
        // mTcpChannelLock only keeps their writes from interleaving.
        new SendMsg2ReomteServerThread(msg).start();
    }

    @Override
    public void send2ReomteServer(String msg) {
        new SendMsg2ReomteServerThread(msg).start();
    }

    @Override
    public void stopRemoteCmdThread() {
        mNeedRetry = false;
        try {
            synchronized (mSelectorLock) {
                if (null != mSelector) {
                    // Closing wakes a select() blocked in run(); with mNeedRetry already false,
                    // run() then leaves its loop at the next check.
                    mSelector.close();
                    mSelector = null;
                }
            }
            synchronized (misTcpConnectLock) {
                isTcpClientConnected = false;
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }


    @Override
    public void reply2ReomteServer(String msg, Object channel) {
        // Only a SocketChannel source, as built in run(), can be answered; any other object is
        // ignored.
        if(channel instanceof SocketChannel) {
            new ReplyMsg2ReomteServerThread(msg, (SocketChannel)channel).start();
        }
    }

    @Override
    public void reply2ReomteServer(byte[] msg, Object channel) {
        if(channel instanceof SocketChannel) {
            new ReplyMsg2ReomteServerThread(msg, (SocketChannel)channel).start();
        }
    }


    /**
     * Writes on the channel a command came in on without taking mTcpChannelLock, so it can run
     * alongside a send.
     */
    private class ReplyMsg2ReomteServerThread extends Thread {
        private byte[] mMsg;
        private SocketChannel mChannel;
        public ReplyMsg2ReomteServerThread(String msg, SocketChannel channel){
            mMsg = msg.getBytes();
            mChannel = channel;
        }

        public ReplyMsg2ReomteServerThread(byte[] msg, SocketChannel channel){
            mMsg = Arrays.copyOf(msg, msg.length);
            mChannel = channel;
        }

        @Override
        public void run() {
            ByteBuffer sendBuffer = ByteBuffer.wrap(mMsg);
            ((Buffer) sendBuffer).limit(sendBuffer.capacity());
            ((Buffer) sendBuffer).position(0);
            try {
                // A non-blocking write may take only part of the buffer, so it is repeated.
                while (sendBuffer.hasRemaining()) {
                    mChannel.write(sendBuffer);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    private class SendMsg2ReomteServerThread extends Thread {
        private byte[] mMsg;

        public SendMsg2ReomteServerThread(String msg){
            mMsg = msg.getBytes();
        }

        public SendMsg2ReomteServerThread(byte[] msg){
            // Copied so the caller can reuse its array once the thread has started.
            mMsg = Arrays.copyOf(msg, msg.length);
        }

        @Override
        public void run() {
            ByteBuffer sendBuffer = ByteBuffer.wrap(mMsg);
            ((Buffer) sendBuffer).limit(sendBuffer.capacity());
            ((Buffer) sendBuffer).position(0);

            // Held for the whole write, so run() cannot close or replace the channel partway
            // through it.
            synchronized (mTcpChannelLock) {
                NquireFileOpr nquireFileOpr = NquireFileOpr.getInstance();

                if(mTcpChannel != null){
                    try {
                        Log.d(TAG, "run: Tcp SendMsg2ReomteServer");
                        while (sendBuffer.hasRemaining()) {
                            // Writing before the connect has finished throws, which lands in the
                            // catch below and saves the failure text.
                            mTcpChannel.write(sendBuffer);
                        }
                        ((Buffer) sendBuffer).position(0);
                        if(isTcpClientConnected){
                            nquireFileOpr.save( "tcp client connect success" );
                        }

                    } catch (Exception e){
                        Log.d(TAG, "run: Tcp SendMsg2ReomteServer not yet connect");
                        nquireFileOpr.save( "tcp client connect fail" );
                        e.printStackTrace();
                    }
                }
                else {
                    Log.d(TAG, "run: Tcp SendMsg2ReomteServer mTcpChannel = null");

                    nquireFileOpr.save( "tcp client connect fail" );
                }
            }
        }
    }

    private void destoryTcpChannel(){
        synchronized (mTcpChannelLock) {
            if (null != mTcpChannel) {
                try {
                    mTcpChannel.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                mTcpChannel = null;
            }
        }
    }

    @Override
    public void run() {
        NquireLog.d(LOGCAT_TAG, "thread start");
        // One buffer serves every read; it is cleared after each processInput call and after a
        // failed read.
        byte[] recvByte = new byte[4096];
        ByteBuffer recvBuffer = ByteBuffer.wrap(recvByte);

        while (true == mNeedRetry) {
            try {
                synchronized (mSelectorLock) {
                    // Checked under the lock, so a stop that found no selector is not followed
                    // by a new one.
                    if (!mNeedRetry) {
                        break;
                    }
                    if (null == mSelector) {
                        mSelector = Selector.open();
                    }
                }

                synchronized (mTcpChannelLock) {
                    // A channel kept from an earlier pass, for example after the selector was
                    // replaced, is reused rather than reopened.
                    if (null == mTcpChannel) {
                        mTcpChannel = SocketChannel.open();
                        mTcpChannel.configureBlocking(false);
                        mTcpChannel.connect(new InetSocketAddress(mRemoteIp, mTcpPort));
                        NquireLog.i(LOGCAT_TAG, "connnecting. remote ip:" + mRemoteIp + " remote tcp port:" + mTcpPort);
                    }
                }
                final int interestOps;
                if(mTcpChannel.isConnectionPending()) {
                    interestOps = SelectionKey.OP_CONNECT;
                } else {
                    interestOps = SelectionKey.OP_READ;
                }
                // Registering on each pass also attaches a kept channel to a newly opened
                // selector.
                mTcpChannel.register(mSelector, interestOps);
            }catch (Exception e){
                e.printStackTrace();

                synchronized (misTcpConnectLock) {
                    isTcpClientConnected = false;
                }
                continue;
            }

            try{
                // Runs until destoryTcpChannel clears mTcpChannel; the breaks inside the key loop
                // leave only that loop, and this condition then ends the wait.
                while (mTcpChannel != null){
                    int rv;
                    try{
                        rv = mSelector.select();
                        if( rv <= 0 ) {
                            break;
                        }
                    } catch (IOException e){
                        e.printStackTrace();

                        synchronized (misTcpConnectLock) {
                            isTcpClientConnected = false;
                        }


                        // The broken selector is dropped so that the next pass of the outer loop
                        // opens a new one.
                        synchronized (mSelectorLock) {
                            mSelector.close();
                            mSelector = null;
                        }

                        break;
                    }

                    Set<SelectionKey> keys = mSelector.selectedKeys();
                    Iterator<SelectionKey> iter = keys.iterator();
                    while (iter.hasNext()) {
                        SelectionKey key = iter.next();
                        iter.remove();

                        if (key.isReadable()) {
                            key.interestOps(SelectionKey.OP_READ);
                            SocketChannel socketChannel = (SocketChannel) key.channel();
                            try {
                                while (socketChannel.read(recvBuffer) > 0) {
                                }
                                // When the server closes, read returns -1 at once and the position
                                // stays 0, so this throws and the connection is torn down and
                                // retried.
                                if(recvBuffer.position()<=0){
                                    throw new Exception("read nothing...");
                                }
                            } catch (Exception e) {
                                NquireLog.e(LOGCAT_TAG, "failed to read from a tcp server...");
                                e.printStackTrace();
                                NquireLog.e(LOGCAT_TAG, "remove, then connect again...");
                                synchronized (misTcpConnectLock) {
                                    isTcpClientConnected = false;
                                }
                                key.cancel();
                                this.destoryTcpChannel();
                                ((Buffer) recvBuffer).clear();
                                break;
                            }

                            ((Buffer) recvBuffer).flip();
                            // After flip the limit equals the bytes read, e.g. 20 bytes give limit
                            // 20; the source carries this channel so reply2ReomteServer can answer
                            // on it.
                            processInput(recvByte, recvBuffer.limit(), new RemoteCmdThreadMgr.RemoteCmdSrc(TcpClientThread.this, socketChannel));
                            ((Buffer) recvBuffer).clear();
                        }

                        if(key.isConnectable()){
                            SocketChannel channel = (SocketChannel) key.channel();
                            try {
                                // Returning false and throwing, as for a refused connection, both
                                // take the catch: the key is cancelled, the channel closed, and
                                // the outer loop reconnects after the pause.
                                if (!channel.finishConnect()) {
                                    throw new Exception("finishConnect() return false");
                                }

                                Socket socket = channel.socket();
                                NquireLog.i(LOGCAT_TAG, "connnected. remote ip:" + socket.getInetAddress().toString() + " remote tcp port:" + socket.getPort() + " local ip:" + socket.getLocalAddress().toString() + " local tcp port:" + socket.getLocalPort());
                                synchronized (misTcpConnectLock) {
                                    isTcpClientConnected = true;
                                }
                                key.interestOps(SelectionKey.OP_READ);
                            } catch (Exception e) {
                                NquireLog.e(LOGCAT_TAG, "prepare to connect again...");
                                e.printStackTrace();
                                key.cancel();
                                this.destoryTcpChannel();
                                break;
                            }
                        }
                    }
                }

                // When the wait loop ends, the flag is cleared and the 2-second sleep spaces out
                // reconnect attempts.
                try {
                    synchronized (misTcpConnectLock) {
                        isTcpClientConnected = false;
                    }
                    sleep(2000);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Closes the last channel once a stop has cleared mNeedRetry.
        this.destoryTcpChannel();
        Log.d(LOGCAT_TAG, "thread end");
    }
}
