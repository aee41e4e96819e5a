/*
 * Runs a non-blocking TCP server on one port and turns data from connected clients into remote
 * commands. The run loop owns a selector and the server channel: it opens or reopens both as
 * needed, accepts clients, registers them for reads, and hands each batch of received bytes to
 * processInput with a source naming this thread and the client channel. Sending works from other
 * threads: each send or reply starts a short-lived thread that writes to every client in
 * mTcpChannelList or to one given channel. stopRemoteCmdThread clears mNeedRetry and closes the
 * selector, which wakes the run loop so it can exit and close everything.
 */
package com.elmeno.nquire350main.net;

import com.elmeno.nquire350main.utils.NquireLog;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class TcpServerThread extends RemoteCmdThread
{
    private final String LOGCAT_TAG = getClass().getSimpleName();

    /**
     * Guards mSelector, which run creates and replaces while stopRemoteCmdThread may close it from
     * another thread.
     */
    private final Object mSelectorLock = new Object();
    private Selector mSelector = null;
    private int mTcpPort;

    /**
     * Cleared by stopRemoteCmdThread from another thread; volatile so the run loop sees the change
     * on its next check.
     */
    private volatile boolean mNeedRetry = true;
    /**
     * Guarded by its own monitor. Accept adds to it, a failed read removes from it, and rebinding
     * the server or a failed select closes and empties it.
     */
    private final List<SocketChannel> mTcpChannelList = new ArrayList<SocketChannel>();

    public TcpServerThread(int port, OnRecvRemoteCmdListener onRecvRemoteCmdListener)
    {
        super(onRecvRemoteCmdListener);
        mTcpPort = port;
    }

    /**
     * Each call starts its own thread, so the caller never blocks on network writes, and two quick
     * calls may reach the clients in either order.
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

    @Override
    public void reply2ReomteServer(String data, Object remoteCmdSrc)
    {
        // Sources that are not a SocketChannel are ignored, so nothing is written for them.
        if (remoteCmdSrc instanceof SocketChannel)
            new ReplyMsg2ReomteServerThread(data, (SocketChannel) remoteCmdSrc).start();
    }

    @Override
    public void reply2ReomteServer(byte[] data, Object remoteCmdSrc)
    {
        if (remoteCmdSrc instanceof SocketChannel)
            new ReplyMsg2ReomteServerThread(data, (SocketChannel) remoteCmdSrc).start();
    }

    /**
     * Broadcasts one message to every client that is in the list at the time the thread runs.
     */
    private class SendMsg2ReomteServerThread extends Thread
    {
        private byte[] msg = null;

        public SendMsg2ReomteServerThread(String str)
        {
            // Encodes with the platform default charset.
            msg = str.getBytes();
        }

        public SendMsg2ReomteServerThread(byte[] data)
        {
            // Copied so later changes by the caller to its array do not alter the queued message.
            msg = Arrays.copyOf(data, data.length);
        }

        @Override
        public void run()
        {
            // Holding the list lock for all writes keeps clients from being added or removed
            // mid-broadcast, and makes accept and read-error handling in run wait until the sends
            // finish.
            synchronized (mTcpChannelList)
            {
                // With no clients the message is dropped, not queued.
                if (mTcpChannelList.isEmpty())
                    return;

                // wrap already gives position 0 and a limit equal to the array length; the next
                // two lines set the same state again.
                ByteBuffer buf = ByteBuffer.wrap(msg);
                buf.limit(buf.capacity());
                buf.position(0);
                try
                {
                    // An exception on one client is caught for that client, so clients after it
                    // in the list still get this message.
                    for (SocketChannel sc : mTcpChannelList)
                    {
                        try
                        {
                            // A non-blocking write may take only part of the buffer.
                            while (buf.hasRemaining())
                                sc.write(buf);
                        } catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                        // Rewinds so the next client gets the whole message; for example a 20-byte
                        // message leaves position 20 after one client and is reset to 0.
                        buf.position(0);
                    }
                } catch (Exception e)
                {
                    e.printStackTrace();
                    return;
                }
            }
        }
    }

    /**
     * Writes one message to the single client a command came from.
     */
    private class ReplyMsg2ReomteServerThread extends Thread
    {
        private byte[] msg = null;
        private SocketChannel sc = null;

        public ReplyMsg2ReomteServerThread(String str, SocketChannel sc)
        {
            msg = str.getBytes();
            this.sc = sc;
        }

        public ReplyMsg2ReomteServerThread(byte[] data, SocketChannel sc)
        {
            msg = Arrays.copyOf(data, data.length);
            this.sc = sc;
        }

        @Override
        public void run()
        {
            ByteBuffer buf = ByteBuffer.wrap(msg);
            buf.limit(buf.capacity());
            buf.position(0);
            try
            {
                // Spins until the non-blocking channel has taken every byte, or a write throws, in
                // which case the rest is dropped.
                while (buf.hasRemaining())
                    sc.write(buf);
            } catch (Exception e)
            {
                e.printStackTrace();
                return;
            }
        }
    }

    /**
     * Closes the client channels and empties the list; the list is emptied even when a close
     * throws.
     */
    private void clearTcpChannelList()
    {
        synchronized (mTcpChannelList)
        {
            if (!mTcpChannelList.isEmpty())
            {
                try
                {
                    for (SocketChannel channel : mTcpChannelList)
                        channel.close();
                } catch (Exception e)
                {
                    e.printStackTrace();
                }

                mTcpChannelList.clear();
            }
        }
    }

    private void add2TcpChannelList(SocketChannel channel)
    {
        synchronized (mTcpChannelList)
        {
            mTcpChannelList.add(channel);
        }
    }

    /**
     * Used when a read fails, so later broadcasts skip the dead client.
     */
    private void removeFromChannelList(SocketChannel channel)
    {
        synchronized (mTcpChannelList)
        {
            mTcpChannelList.remove(channel);
        }
    }

    /**
     * Outer loop: make sure a selector and an accept-registered server channel exist. Inner loop:
     * select and handle accept and read events until the server channel is dropped or selecting
     * fails.
     */
    @Override
    public void run()
    {
        NquireLog.d(LOGCAT_TAG, "thread start");

        ServerSocketChannel serverChannel = null;

        // One 4096-byte buffer serves every client and is reused on each read, so the bytes
        // processInput receives are overwritten by the next read.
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

                // The server channel survives passes of the outer loop and is only rebuilt after
                // an accept failure sets it to null.
                if (null == serverChannel)
                {
                    NquireLog.d(LOGCAT_TAG, "init tcp server...");

                    // init a new server channel
                    serverChannel = ServerSocketChannel.open();
                    serverChannel.configureBlocking(false);

                    // bind tcp port
                    ServerSocket serverSocket = serverChannel.socket();
                    // Lets the port be bound again right after a previous server socket on it
                    // closed, even while old connections linger.
                    serverSocket.setReuseAddress(true);
                    // Binds on all local addresses at mTcpPort.
                    serverSocket.bind(new InetSocketAddress(mTcpPort));

                    NquireLog.i(
                            LOGCAT_TAG,
                            "bind ok. local ip:" + serverSocket.getInetAddress().toString()
                                    + " local tcp port: " + serverSocket.getLocalPort());

                    // clear client channel list
                    clearTcpChannelList();
                }

                // regist existing server channel to the selector
                serverChannel.register(mSelector, SelectionKey.OP_ACCEPT);

            } catch (Exception e)
            {
                e.printStackTrace();
                // Retries setup on the next pass with no pause, for as long as mNeedRetry is set.
                continue;
            }

            // Runs until an accept failure clears serverChannel or a select or other error breaks
            // out.
            while (null != serverChannel)
            {
                try
                {
                    int selectRet = 0;
                    try
                    {
                        // Blocks until a registered channel is ready or the selector is woken or
                        // closed.
                        selectRet = mSelector.select();

                    } catch (IOException e)
                    {
                        // selector closed...
                        e.printStackTrace();

                        synchronized (mSelectorLock)
                        {
                            // Closed and cleared under the lock so the outer loop opens a fresh
                            // selector and registers the server channel with it.
                            mSelector.close();
                            mSelector = null;
                        }
                        // Clients registered with the old selector would never be read again.
                        clearTcpChannelList();

                        break;
                    }

                    // Zero ready keys, as when stop closes the selector, leave the inner loop so
                    // the outer loop checks mNeedRetry again.
                    if (selectRet <= 0)
                        break;

                    Set<SelectionKey> set = mSelector.selectedKeys();
                    Iterator<SelectionKey> iterator = set.iterator();

                    while (iterator.hasNext())
                    {
                        SelectionKey selKey = iterator.next();
                        // The selector does not remove handled keys from the selected set itself;
                        // a key left there would be reported again.
                        iterator.remove();

                        if (selKey.isAcceptable())
                        {
                            NquireLog.i(LOGCAT_TAG, "accepting a new tcp client...");
                            selKey.interestOps(SelectionKey.OP_ACCEPT);

                            SocketChannel clientSocketChannel = null;
                            try
                            {
                                clientSocketChannel = serverChannel.accept();

                            } catch (Exception e)
                            {
                                // failed to accept a new client, make sure all
                                // exists channel can be closed properly...
                                NquireLog.e(LOGCAT_TAG, "failed to accept a new tcp client...");
                                e.printStackTrace();
                                NquireLog.e(LOGCAT_TAG, "reset all tcp channels...");

                                // The key is cancelled and the server channel closed and set to
                                // null, so the inner loop ends and the outer loop binds a new
                                // server and closes all clients.
                                selKey.cancel();
                                serverChannel.close();
                                serverChannel = null;

                                break;
                            }

                            try
                            {
                                clientSocketChannel.configureBlocking(false);
                                // Clients share the server's selector, so their reads are handled
                                // by this same loop.
                                clientSocketChannel.register(mSelector, SelectionKey.OP_READ);
                            } catch (IOException e)
                            {
                                NquireLog.e(LOGCAT_TAG, "failed to init a new tcp channels...");
                                e.printStackTrace();
                                // A client that fails setup is not added to the list and gets no
                                // broadcasts.
                                continue;
                            }

                            // add a new client into list
                            add2TcpChannelList(clientSocketChannel);

                            Socket socket = clientSocketChannel.socket();
                            NquireLog.i(
                                    LOGCAT_TAG,
                                    "new tcp client accepted. client ip:"
                                            + socket.getInetAddress().toString()
                                            + " client tcp port:" + socket.getPort()
                                            + " local ip:"
                                            + socket.getLocalAddress().toString()
                                            + " local port:" + socket.getLocalPort());
                        }
                        else if(selKey.isReadable())
                        {
                            // keep receive input data
                            selKey.interestOps(SelectionKey.OP_READ);

                            SocketChannel readChannel = null;
                            // Only client channels register for reads, so a channel of any other
                            // type is skipped.
                            SelectableChannel ch = selKey.channel();
                            if(ch instanceof SocketChannel)
                            {
                                readChannel = (SocketChannel)ch;
                            }else
                            {
                                // unexpected data type exception
                                continue;
                            }
                            
                            try
                            {
                                int readBytes = 0; 
                                // Drains what is available now: read returns 0 when nothing more
                                // is waiting or the buffer is full, and -1 when the peer closed;
                                // for example 300 waiting bytes give one read of 300, then 0.
                                while(true)
                                {
                                    readBytes = readChannel.read(recvBuffer);
                                    if(readBytes<=0)
                                        break;
                                }

                                // Nothing read, including a peer that closed before sending,
                                // counts as a broken client and goes to the catch below; a close
                                // gives -1 on the first read and leaves position 0.
                                if(recvBuffer.position()<=0)
                                {
                                    // exception
                                    throw new Exception("read nothing...");
                                }

                                // After flip the limit is the byte count; with 12 bytes read,
                                // processInput gets recvBuf and length 12.
                                recvBuffer.flip();
                                processInput(recvBuf, recvBuffer.limit(), new RemoteCmdThreadMgr.RemoteCmdSrc(this, readChannel));
                                // Resets position and limit so the next event, from any client,
                                // fills the buffer from the start.
                                recvBuffer.clear();
                            }catch (Exception e)
                            {
                                NquireLog.e(LOGCAT_TAG, "failed to read from a tcp client...");
                                e.printStackTrace();
                                
                                Socket socket = readChannel.socket();
                                NquireLog.e(LOGCAT_TAG, 
                                         "remove a bad tcp client. client ip:"
                                            + socket.getInetAddress().toString()
                                            + " client port:" + socket.getPort());
                                
                                // Cancelling the key, removing the channel from the list and
                                // closing it stop both reads from and broadcasts to this client.
                                selKey.cancel();
                                removeFromChannelList(readChannel);
                                // Drops any bytes read before the failure so they are not put in
                                // front of the next client's input.
                                recvBuffer.clear();
                                readChannel.close();
                                
                                continue;
                            }
                        }
                    }

                } catch (Exception e)
                {
                    // Any other error leaves the inner loop; the outer loop then registers the
                    // server channel again and continues.
                    e.printStackTrace();
                    break;
                }
            }
        }

        // destroy all stuffs
        clearTcpChannelList();

        // Reached once mNeedRetry is cleared; the client list was emptied just above and the
        // server channel is closed last.
        if (null != serverChannel)
        {
            try
            {
                serverChannel.close();
            } catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        NquireLog.d(LOGCAT_TAG, "thread end");
    }
}
