/*
 * Switches the LCD backlight off or on from a remote command whose third byte is '0' or '1'. It
 * returns 0 when the backlight call was made, and -1 for a command shorter than three bytes or any
 * other value byte. Bytes after the third are ignored, and no reply is sent.
 */
package com.elmeno.nquire350main.cmdcallback;

import com.elmeno.nquire350main.CitRuntimeParams;
import com.elmeno.nquire350main.ICitFunction;
import com.elmeno.nquire350main.net.RemoteCmdThread;
import com.elmeno.nquire350main.net.RemoteCmdThreadMgr;

/**
 * Callback to receive set-backlight cmd from remote server
 *
 */
public class SetBacklightCmdCallback implements RemoteCmdThread.ICitCmdCallback {
    @Override
    public int callback(ICitFunction citFunction, CitRuntimeParams citRuntimeParams, byte[] cmd, RemoteCmdThreadMgr.RemoteCmdSrc remoteCmdSrc) {
        int ret = -1;
        do{
            if(cmd.length < 3){
                break;
            }
            // cmd[0~1] = command
            // cmd[2] = set value (0 or 1)
            switch(cmd[2]){
                case '0':
                    citFunction.enableLcdBacklight(false);
                    ret = 0;
                    break;
                case '1':
                    citFunction.enableLcdBacklight(true);
                    ret = 0;
                    break;
                default:
                    break;
            }
        }while(false);
        return ret;
    }
}
