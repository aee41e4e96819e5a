/*
 * Builds a JSON request keyed by the sleep/wakeup action, with the raw mode byte as its MODE
 * value, and hands it to the main service without replying to the remote source.
 */
package com.elmeno.nquire350main.cmdcallback;

import com.elmeno.nquire350main.CitRuntimeParams;
import com.elmeno.nquire350main.ICitFunction;
import com.elmeno.nquire350main.net.RemoteCmdThread;
import com.elmeno.nquire350main.net.RemoteCmdThreadMgr;

import org.json.JSONException;
import org.json.JSONObject;

/*
    sleep/wakeup barcode scanner, mode is the third byte
*/
public class SetScanSleepCmdCallback implements RemoteCmdThread.ICitCmdCallback{
    @Override
    public int callback(ICitFunction citFunction, CitRuntimeParams citRuntimeParams, byte[] cmd, RemoteCmdThreadMgr.RemoteCmdSrc remoteCmdSrc) {
        // A command under three bytes has no mode byte and returns -1; a JSON error returns -2,
        // and success returns 0.
        if (cmd.length < 3)
            return -1;
        try {
            JSONObject valueObject = new JSONObject();
            valueObject.put("MODE", cmd[2]);
            JSONObject reqJson = new JSONObject();
            reqJson.put("Remote Sleep/Wakeup barcode scanner", valueObject);
            citFunction.sendReqToMainSvc(reqJson, null);
        } catch (JSONException e) {
            e.printStackTrace();
            return -2;
        }
        return 0;
    }
}
