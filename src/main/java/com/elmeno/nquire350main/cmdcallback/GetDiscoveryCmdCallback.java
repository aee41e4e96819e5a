/*
 * Answers a remote discovery request by forwarding it to the main service and relaying the
 * service's answer back to the remote source. The request and the reply use the same JSON key. The
 * reply value is prefixed with "NI", formatted by the runtime params and sent from the main UI
 * thread.
 */
package com.elmeno.nquire350main.cmdcallback;

import android.os.Handler;
import android.os.Looper;

import com.elmeno.nquire350main.CitRuntimeParams;
import com.elmeno.nquire350main.ICitFunction;
import com.elmeno.nquire350main.net.NqMainSvcCommThread;
import com.elmeno.nquire350main.net.RemoteCmdThread;
import com.elmeno.nquire350main.net.RemoteCmdThreadMgr;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Callback to receive get discovery cmd from remote server
 *
 */
public class GetDiscoveryCmdCallback implements RemoteCmdThread.ICitCmdCallback {

    /**
     * Used both as the request key and as the key read from the main service's reply JSON.
     */
    private static final String REQ_JSON_KEY = "Remote Get discovery";

    /**
     * Handler to switch to main UI thread
     */
    private Handler mainThreadHandler = null;

    @Override
    public int callback(ICitFunction citFunction, final CitRuntimeParams citRuntimeParams, byte[] cmd, final RemoteCmdThreadMgr.RemoteCmdSrc remoteCmdSrc) {
        int ret = 0;
        do {
            // Without a source there is nowhere to send the answer, so the call returns -1 before
            // contacting the main service.
            if(remoteCmdSrc == null){
                ret = -1;
                break;
            }
            // lazy init
            if(mainThreadHandler==null){
                // Created on first use and bound to the main looper, so the reply is sent from the
                // UI thread whichever thread delivers onRecv.
                mainThreadHandler = new Handler(Looper.getMainLooper());
            }
            try {
                JSONObject jo = new JSONObject();
                jo.put(REQ_JSON_KEY, 0);
                // send request to main svc, listen for response
                citFunction.sendReqToMainSvc(jo, new NqMainSvcCommThread.OnRecvReplyListener() {
                    @Override
                    public void onRecv(final JSONObject replyJson) {
                        // Posted at the front of the queue so the reply runs ahead of other
                        // pending UI messages. If the reply JSON lacks the key, getString throws
                        // and nothing is sent.
                        mainThreadHandler.postAtFrontOfQueue(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // send reply to remote server
                                    remoteCmdSrc.reply(citRuntimeParams.formatMsgForRemoteServer("NI"+replyJson.getString(REQ_JSON_KEY)));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    }
                });
            } catch (JSONException e) {
                e.printStackTrace();
                break;
            }
        } while (false);
        return ret;
    }
}
