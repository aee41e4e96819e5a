/*
 * Parses a timeout-event command into a RemoteTimeoutEvent, which holds the remote source, and
 * posts it through the function interface.
 */
package com.elmeno.nquire350main.cmdcallback;

import com.elmeno.nquire350main.CitRuntimeParams;
import com.elmeno.nquire350main.ICitFunction;
import com.elmeno.nquire350main.net.RemoteCmdThread;
import com.elmeno.nquire350main.net.RemoteCmdThreadMgr;

// post a timeout event: <type I/E><delay sec><timeout sec><event text>
public class TimeoutEventCmdCallback implements RemoteCmdThread.ICitCmdCallback{
    @Override
    public int callback(ICitFunction citFunction, CitRuntimeParams citRuntimeParams, byte[] cmd, RemoteCmdThreadMgr.RemoteCmdSrc remoteCmdSrc) {
        // A null source, or a command under six bytes that leaves no event text, returns -1.
        if (remoteCmdSrc == null)
            return -1;
        // at least 6 bytes
        if (cmd.length < 6)
            return -1;
        byte delayByte = cmd[3];
        byte timeoutByte = cmd[4];
        byte typeByte = cmd[2];
        if (typeByte != 'I' && typeByte != 'E')
            return -1;
        // Each time is one ASCII digit read as seconds, and only the lower bound is checked; for
        // example, '3' becomes 3000 ms below.
        if (delayByte < '1' || timeoutByte < '1')
            return -1;

        String event = new String(cmd, 5, cmd.length - 5);
        //ctrl c
        int index = event.indexOf(0x03);
        if (index == 0)
            return -1;
        if (index > 0)
            event = event.substring(0, index);
        RemoteTimeoutEvent remoteTimeoutEvent = new RemoteTimeoutEvent(
                (delayByte - '0') * 1000,
                event, (timeoutByte - '0') * 1000, typeByte == 'I' ? RemoteTimeoutEvent.ShowType.SHOW_IDLE : RemoteTimeoutEvent.ShowType.SHOW_ERR,
                remoteCmdSrc);
        citFunction.postRemoteTimeoutEvent(remoteTimeoutEvent);
        return 0;
    }
}
