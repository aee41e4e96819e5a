/*
 * Answers a show-conf command by sending the main service a JSON request whose key names the
 * action and whose value is a fixed 0; the command bytes are not read.
 */
package com.elmeno.nquire350main.cmdcallback;

import com.elmeno.nquire350main.CitRuntimeParams;
import com.elmeno.nquire350main.ICitFunction;
import com.elmeno.nquire350main.net.RemoteCmdThread;
import com.elmeno.nquire350main.net.RemoteCmdThreadMgr;

import org.json.JSONException;
import org.json.JSONObject;

/*
    show conf
*/
public class ShowConfCmdCallback implements RemoteCmdThread.ICitCmdCallback {
    @Override
    public int callback(ICitFunction citFunction, CitRuntimeParams citRuntimeParams, byte[] cmd, RemoteCmdThreadMgr.RemoteCmdSrc remoteCmdSrc) {
        try {
            JSONObject retJson = new JSONObject();
            // Returns -2 only if building the JSON fails.
            retJson.put("Remote show conf", 0);
            citFunction.sendReqToMainSvc(retJson, null);
        } catch (JSONException e) {
            e.printStackTrace();
            return -2;
        }
        return 0;
    }
}
