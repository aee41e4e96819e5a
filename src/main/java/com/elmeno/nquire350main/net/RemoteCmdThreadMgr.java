/*
 * Builds the remote-command transports from the configured mode string and fans start, stop and
 * broadcast calls out to each of them. The constructor chooses the threads once. "server" and
 * "client" pair a TCP thread with a UDP thread, and each other recognised mode yields a single
 * thread. An unrecognised mode yields none, which makes every method a no-op. RemoteCmdSrc pairs
 * the thread a command arrived on with the peer object, so a command callback can answer that
 * peer.
 */
package com.elmeno.nquire350main.net;

import com.elmeno.nquire350main.CitRuntimeParams;

import java.util.ArrayList;
import java.util.List;

public class RemoteCmdThreadMgr {
    private List<RemoteCmdThread> remoteCmdThreadList = new ArrayList<>();

    public RemoteCmdThreadMgr(CitRuntimeParams citRuntimeParams, RemoteCmdThread.OnRecvRemoteCmdListener onRecvRemoteCmdListener) {
        // Mode matching is exact and case-sensitive, and a null mode matches no branch.
        if ("TCP client".equals(citRuntimeParams.mode)) {
            remoteCmdThreadList.add(new TcpClientThread(citRuntimeParams.ip, citRuntimeParams.tcpPort, onRecvRemoteCmdListener));
        } else if ("UDP".equals(citRuntimeParams.mode)) {
            remoteCmdThreadList.add(new UdpClientThread(citRuntimeParams.ip, citRuntimeParams.udpPort, onRecvRemoteCmdListener));
        } else if ("TCP server".equals(citRuntimeParams.mode)) {
            remoteCmdThreadList.add(new TcpServerThread(citRuntimeParams.tcpPort, onRecvRemoteCmdListener));
        } else if ("server".equals(citRuntimeParams.mode)) {
            remoteCmdThreadList.add(new TcpServerThread(citRuntimeParams.tcpPort, onRecvRemoteCmdListener));
            remoteCmdThreadList.add(new UdpClientThread(citRuntimeParams.ip, citRuntimeParams.udpPort, onRecvRemoteCmdListener));
        } else if ("client".equals(citRuntimeParams.mode)) {
            remoteCmdThreadList.add(new TcpClientThread(citRuntimeParams.ip, citRuntimeParams.tcpPort, onRecvRemoteCmdListener));
            remoteCmdThreadList.add(new UdpClientThread(citRuntimeParams.ip, citRuntimeParams.udpPort, onRecvRemoteCmdListener));
        } else if ("TCP client on scan".equals(citRuntimeParams.mode)) {
            remoteCmdThreadList.add(new TcpClientOnScanThread(citRuntimeParams.ip, citRuntimeParams.tcpPort, onRecvRemoteCmdListener));
        } else if ("HTTP client".equals(citRuntimeParams.mode)) {
            remoteCmdThreadList.add(new HttpClientThread(citRuntimeParams.httpserver_name, citRuntimeParams.httpRequest_string, onRecvRemoteCmdListener));
        }
    }

    /**
     * The same thread objects are kept, so a second call makes Thread.start throw
     * IllegalThreadStateException.
     */
    public void startAllThreads() {
        if (!remoteCmdThreadList.isEmpty())
            for (RemoteCmdThread thread : remoteCmdThreadList)
                thread.start();
    }

    /**
     * Stopping is delegated to each thread; nothing here waits for the threads to finish.
     */
    public void stopAllThreads() {
        if (!remoteCmdThreadList.isEmpty())
            for (RemoteCmdThread thread : remoteCmdThreadList)
                thread.stopRemoteCmdThread();
    }

    /**
     * Each thread sends independently, in list order, so in the paired modes the message goes out
     * over both TCP and UDP.
     */
    public void sendMsg2AllRemoteServers(String msg) {
        if (!remoteCmdThreadList.isEmpty())
            for (RemoteCmdThread thread : remoteCmdThreadList)
                thread.send2ReomteServer(msg);
    }
    public void sendMsg2AllRemoteServers(byte[] msg) {
        if (!remoteCmdThreadList.isEmpty())
            for (RemoteCmdThread thread : remoteCmdThreadList)
                thread.send2ReomteServer(msg);
    }


    public static class RemoteCmdSrc {
        public RemoteCmdThread thread = null;
        public Object remote = null;

        public RemoteCmdSrc(RemoteCmdThread thread, Object remote) {
            this.thread = thread;
            this.remote = remote;
        }

        /**
         * A reply is silently dropped when the source lacks a thread or peer, or when the message
         * is null or empty.
         */
        public void reply(String msg) {
            if (thread != null && remote != null && msg != null && !msg.isEmpty())
                thread.reply2ReomteServer(msg, remote);
        }

        public void reply(byte[] msg) {
            if (thread != null && remote != null && msg != null && msg.length > 0)
                thread.reply2ReomteServer(msg, remote);
        }
    }
}
