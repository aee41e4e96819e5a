/*
 * Forwards a remote reboot command to the main service as a one-key JSON request with no reply
 * listener, so the remote server gets no answer from here. It returns 0 once the request is handed
 * off, or -2 if the JSON object cannot be built.
 */
package com.elmeno.nquire350main.cmdcallback;

import com.elmeno.nquire350main.CitRuntimeParams;
import com.elmeno.nquire350main.ICitFunction;
import com.elmeno.nquire350main.net.RemoteCmdThread;
import com.elmeno.nquire350main.net.RemoteCmdThreadMgr;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Callback to receive reboot cmd from remote server
 *
 */
public class RemoteRebootCmdCallback implements RemoteCmdThread.ICitCmdCallback {
    @Override
    public int callback(ICitFunction citFunction, CitRuntimeParams citRuntimeParams, byte[] cmd, RemoteCmdThreadMgr.RemoteCmdSrc remoteCmdSrc) {
        int ret = 0;
        do{
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("Remote Reboot",0);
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
