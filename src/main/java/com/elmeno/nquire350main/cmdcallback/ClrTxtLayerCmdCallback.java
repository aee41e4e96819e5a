package com.elmeno.nquire350main.cmdcallback;

import com.elmeno.nquire350main.CitRuntimeParams;
import com.elmeno.nquire350main.ICitFunction;
import com.elmeno.nquire350main.net.RemoteCmdThread;
import com.elmeno.nquire350main.net.RemoteCmdThreadMgr;

/**
 * Callback to receive clear text layer cmd from remote server
 *
 */
public class ClrTxtLayerCmdCallback implements RemoteCmdThread.ICitCmdCallback {
    /**
     * Clears the text layer without looking at the command bytes or the remote source, so it
     * always returns 0.
     */
    @Override
    public int callback(ICitFunction citFunction, CitRuntimeParams citRuntimeParams, byte[] cmd, RemoteCmdThreadMgr.RemoteCmdSrc remoteCmdSrc) {
        // clear text layer
        citFunction.clrTxtLayer();
        return 0;
    }
}
