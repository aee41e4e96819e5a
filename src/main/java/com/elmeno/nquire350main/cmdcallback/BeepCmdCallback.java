/*
 * Asks the main service to sound its default beep when the remote server sends this command. The
 * request is a one-key JSON object sent with no reply listener, so nothing goes back to the remote
 * server. The callback returns 0, or -2 if the JSON object cannot be built.
 */
package com.elmeno.nquire350main.cmdcallback;

import com.elmeno.nquire350main.CitRuntimeParams;
import com.elmeno.nquire350main.ICitFunction;
import com.elmeno.nquire350main.net.RemoteCmdThread;
import com.elmeno.nquire350main.net.RemoteCmdThreadMgr;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Callback to receive beep cmd from remote server
 *
 */
public class BeepCmdCallback implements RemoteCmdThread.ICitCmdCallback {
    @Override
    public int callback(ICitFunction citFunction, CitRuntimeParams citRuntimeParams, byte[] cmd, RemoteCmdThreadMgr.RemoteCmdSrc remoteCmdSrc) {
        int ret = 0;
        do{
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("Remote Generate default beep",0);
                // send request to main svc, ignore response
                citFunction.sendReqToMainSvc(jsonObject,null);
            } catch (JSONException e) {
                e.printStackTrace();
                ret = -2;
                break;
            }
        } while(false);
        return ret;
    }
}
