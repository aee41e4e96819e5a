/*
 * Replies to a remote firmware-version query with the platform's display build string, cut down to
 * its version part. It returns -1 when there is no source to reply to.
 */
package com.elmeno.nquire350main.cmdcallback;

import android.os.Build;

import com.elmeno.nquire350main.CitRuntimeParams;
import com.elmeno.nquire350main.ICitFunction;
import com.elmeno.nquire350main.net.RemoteCmdThread;
import com.elmeno.nquire350main.net.RemoteCmdThreadMgr;

/**
 * Callback to receive get-firmware-version cmd from remote server
 *
 */
public class GetFwVerCmdCallback implements RemoteCmdThread.ICitCmdCallback {
    @Override
    public int callback(ICitFunction citFunction, CitRuntimeParams citRuntimeParams, byte[] cmd, RemoteCmdThreadMgr.RemoteCmdSrc remoteCmdSrc) {
        int ret = 0;
        do{
            if(remoteCmdSrc == null){
                ret = -1;
                break;
            }
            String curVer = Build.DISPLAY;
            // strip the display string prefix and postfix
            String sendVer = curVer.substring("NQuire300_V".length(),
                    curVer.length() - ".EN".length());
            remoteCmdSrc.reply(citRuntimeParams.formatMsgForRemoteServer(sendVer));
        }while(false);
        return ret;
    }
}
