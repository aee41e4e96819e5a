/*
 * Asks the function interface to show idle and logs that the remote server requested it, ignoring
 * the command bytes and always returning 0.
 */
package com.elmeno.nquire350main.cmdcallback;

import com.elmeno.nquire350main.CitRuntimeParams;
import com.elmeno.nquire350main.ICitFunction;
import com.elmeno.nquire350main.net.RemoteCmdThread;
import com.elmeno.nquire350main.net.RemoteCmdThreadMgr;
import com.elmeno.nquire350main.utils.NquireLog;

/*
    show idle
*/
public class ShowIdleCmdCallback implements RemoteCmdThread.ICitCmdCallback {
    @Override
    public int callback(ICitFunction citFunction, CitRuntimeParams citRuntimeParams, byte[] cmd, RemoteCmdThreadMgr.RemoteCmdSrc remoteCmdSrc) {
        citFunction.showIdle();
        NquireLog.i("Remote server request showing idle msg");
        return 0;
    }
}
