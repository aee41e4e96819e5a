/*
 * Keeps a connected UDP channel to a remote host and turns datagrams received from it into remote
 * commands. The run loop opens a selector and a non-blocking DatagramChannel, then selects for
 * reads and passes received bytes to processInput with a source naming this thread and the
 * channel. mDatagramChannel is shared under mDatagramChannelLock with send threads, which write to
 * it, while only the run loop creates and destroys it; a read failure destroys the channel so the
 * next pass opens a new one. stopRemoteCmdThread clears mNeedRetry and closes the selector to end
 * the loop.
 */
package com.elmeno.nquire350main.net;

import android.util.Log;

import com.elmeno.nquire350main.utils.NquireLog;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Set;

public class UdpClientThread extends RemoteCmdThread
{
    private final String LOGCAT_TAG = getClass().getSimpleName();

    /**
     * Guards mSelector between run and stopRemoteCmdThread, which may close it from another
     * thread.
     */
    private final Object mSelectorLock = new Object();
    private Selector mSelector = null;
    private String mRemoteIp;
    private int mUdpPort;

    private DatagramChannel mDatagramChannel = null;
    /**
     * Held during channel creation in run, by destoryUdpChannel and by each send thread, so a send
     * never writes to a channel that is being closed or replaced.
     */
    private final Object mDatagramChannelLock = new Object();

    /**
     * Cleared by stopRemoteCmdThread from another thread; volatile so the run loop sees it.
     */
    private volatile boolean mNeedRetry = true;

    public UdpClientThread(String ip, int port, OnRecvRemoteCmdListener onRecvRemoteCmdListener)
    {
        super(onRecvRemoteCmdListener);
        mRemoteIp = ip;
        mUdpPort = port;
    }

    /**
     * Each call starts a thread, so callers do not block; the message is dropped if no channel
     * exists when the thread runs.
     */
    @Override
    public void send2ReomteServer(byte[] data)
    {
        new SendMsg2ReomteServerThread(data).start();
    }

    @Override
    public void send2ReomteServer(String str)
    {
        new SendMsg2ReomteServerThread(str).start();
    }

    @Override
    public void reply2ReomteServer(byte[] data, Object remoteCmdSrc)
    {
        // Only DatagramChannel sources are answered; others are ignored.
        if (remoteCmdSrc instanceof DatagramChannel)
            new Reply2RemoteServerThread(data, (DatagramChannel) remoteCmdSrc).start();
    }

    @Override
    public void reply2ReomteServer(String str, Object remoteCmdSrc)
    {
        if (remoteCmdSrc instanceof DatagramChannel)
            new Reply2RemoteServerThread(str, (DatagramChannel) remoteCmdSrc).start();
    }

    @Override
    public void stopRemoteCmdThread()
    {
        mNeedRetry = false;
        try
        {
            synchronized (mSelectorLock)
            {
                if (null != mSelector)
                {
                    mSelector.close();
                    mSelector = null;
                }
            }
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Closes and clears the shared channel under its lock; with no channel it does nothing, and a
     * failing close still clears the field.
     */
    private void destoryUdpChannel()
    {
        synchronized (mDatagramChannelLock)
        {
            if (null != mDatagramChannel)
            {
                try
                {
                    mDatagramChannel.close();
                } catch (Exception e)
                {
                    e.printStackTrace();
                }

                mDatagramChannel = null;
            }
        }
    }

    @Override
    public void run()
    {
        NquireLog.d(LOGCAT_TAG, "thread start");

        // One 4096-byte buffer reused for every read; its bytes are overwritten by the next one.
        byte[] recvBuf = new byte[4096];
        ByteBuffer recvBuffer = ByteBuffer.wrap(recvBuf);

        while (mNeedRetry)
        {
            try
            {
                // make sure selector is valid(open)
                synchronized (mSelectorLock)
                {
                    // Checked under the lock, so a stop that found no selector is not followed by
                    // a new one.
                    if (!mNeedRetry)
                        break;
                    if (null == mSelector)
                        mSelector = Selector.open();
                }

                synchronized (mDatagramChannelLock)
                {
                    if (null == mDatagramChannel)
                    {
                        // init a new datagram channel
                        mDatagramChannel = DatagramChannel.open();
                        mDatagramChannel.configureBlocking(false);

                        // bind udp port
                        DatagramSocket datagramSocket = mDatagramChannel.socket();
                        // Local bind and remote connect use the same port number mUdpPort; once
                        // connected, the channel only receives datagrams from mRemoteIp at that
                        // port.
                        datagramSocket.bind(new InetSocketAddress(mUdpPort));

                        // make connection to remote udp server
                        mDatagramChannel.connect(new InetSocketAddress(mRemoteIp, mUdpPort));
                        datagramSocket = mDatagramChannel.socket();
                        NquireLog.i(
                                LOGCAT_TAG,
                                "connect to remote udp server. remote ip:"
                                        + datagramSocket.getInetAddress().toString()
                                        + " remote udp port:" + datagramSocket.getPort()
                                        + " local ip:"
                                        + datagramSocket.getLocalAddress().toString()
                                        + " local udp port:" + datagramSocket.getLocalPort());
                    }
                }

                // regist existing datagrame channel to the selector
                mDatagramChannel.register(mSelector, SelectionKey.OP_READ);
            } catch (Exception e)
            {
                e.printStackTrace();
                // A channel that failed to bind or connect is dropped, so a new one is opened
                // after a 2 s pause.
                if (null != mDatagramChannel && !mDatagramChannel.isConnected())
                {
                    destoryUdpChannel();
                    try
                    {
                        sleep(2000);
                    } catch (InterruptedException ie)
                    {
                        ie.printStackTrace();
                    }
                }
                // A failure that leaves a connected channel, such as a failed register, or no
                // channel at all, retries at once without the pause.
                continue;
            }

            try
            {
                // Runs until a read failure destroys the channel or selecting ends.
                while (null != mDatagramChannel)
                {
                    try
                    {
                        // Zero ready keys, as when stop closes the selector, leave the loop so
                        // mNeedRetry is checked again.
                        int selectRet = mSelector.select();
                        if (selectRet <= 0)
                            break;

                    } catch (IOException e)
                    {
                        // selector closed...
                        e.printStackTrace();
                        synchronized (mSelectorLock)
                        {
                            // The channel is kept; the next outer pass opens a fresh selector and
                            // registers it there.
                            mSelector.close();
                            mSelector = null;
                        }

                        break;
                    }

                    Set<SelectionKey> set = mSelector.selectedKeys();
                    Iterator<SelectionKey> iterator = set.iterator();

                    while (iterator.hasNext())
                    {
                        SelectionKey selKey = iterator.next();
                        // Handled keys must be removed from the selected set or they are reported
                        // again.
                        iterator.remove();

                        if (selKey.isReadable())
                        {
                            // keep receive input data
                            selKey.interestOps(SelectionKey.OP_READ);

                            // Only the datagram channel is registered with this selector, so the
                            // cast holds.
                            DatagramChannel readChannel = (DatagramChannel) selKey.channel();
                            try
                            {
                                // Each read takes one datagram, and the loop repeats until none is
                                // waiting, so queued datagrams are joined; datagrams of 5 and 7
                                // bytes reach processInput as 12 bytes in one call.
                                while (true)
                                {
                                    if (readChannel.read(recvBuffer) <= 0)
                                        break;
                                }

                                // A read that returns nothing is treated like a failed read.
                                if (recvBuffer.position() <= 0)
                                {
                                    // exception
                                    throw new Exception("read nothing...");
                                }

                            } catch (Exception e)
                            {
                                NquireLog.e(LOGCAT_TAG, "failed to read from a udp server...");
                                e.printStackTrace();

                                NquireLog
                                        .e(LOGCAT_TAG,
                                                "remove this bad udp server, then connect again");
                                // Cancelling the key and destroying the channel make the outer
                                // loop open, bind and connect a new channel on its next pass.
                                selKey.cancel();

                                destoryUdpChannel();
                                recvBuffer.clear();

                                // Leaves the key loop; the while condition then sees the null
                                // channel and ends.
                                break;
                            }

                            // flip sets the limit to the number of bytes read, which is the length
                            // passed with recvBuf.
                            recvBuffer.flip();
                            processInput(recvBuf, recvBuffer.limit(), new RemoteCmdThreadMgr.RemoteCmdSrc(this, readChannel));
                            recvBuffer.clear();
                        }
                    }
                }

            } catch (Exception e)
            {
                // Other errors go back to the outer loop, which registers the current channel
                // again.
                e.printStackTrace();
            }
        }

        // Runs only after mNeedRetry is cleared.
        destoryUdpChannel();

        Log.d(LOGCAT_TAG, "thread end");
    }

    /**
     * Sends one message to the connected remote host over the shared channel.
     */
    private class SendMsg2ReomteServerThread extends Thread
    {
        private byte[] msg = null;

        public SendMsg2ReomteServerThread(String str)
        {
            msg = str.getBytes();
        }

        public SendMsg2ReomteServerThread(byte[] data)
        {
            msg = Arrays.copyOf(data, data.length);
        }

        @Override
        public void run()
        {
            ByteBuffer buf = ByteBuffer.wrap(msg);
            buf.limit(buf.capacity());
            buf.position(0);

            // The lock keeps the channel from being closed or replaced during the write.
            synchronized (mDatagramChannelLock)
            {
                if (null != mDatagramChannel)
                {
                    try
                    {
                        // A datagram write sends the whole buffer as one datagram or, on a
                        // non-blocking channel without room, nothing.
                        mDatagramChannel.write(buf);
                        buf.position(0);
                    } catch (Exception e)
                    {
                        e.printStackTrace();
                        return;
                    }
                }
            }
        }
    }

    /**
     * Writes one message as a datagram to the channel a command came from, without taking the
     * channel lock.
     */
    private class Reply2RemoteServerThread extends Thread
    {
        private byte[] msg = null;
        private DatagramChannel channel = null;

        public Reply2RemoteServerThread(byte[] data, DatagramChannel channel)
        {
            this.msg = Arrays.copyOf(data, data.length);
            this.channel = channel;
        }

        public Reply2RemoteServerThread(String str, DatagramChannel channel)
        {
            msg = str.getBytes();
            this.channel = channel;
        }

        @Override
        public void run()
        {
            ByteBuffer buf = ByteBuffer.wrap(msg);
            buf.limit(buf.capacity());
            buf.position(0);

            try
            {
                channel.write(buf);
            } catch (Exception e)
            {
                e.printStackTrace();
                return;
            }
        }
    }

}
