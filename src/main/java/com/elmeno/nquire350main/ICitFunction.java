/*
 * Declares what a host must supply to code that uses it: the app context, sending text or bytes to
 * remote servers, display control, RFID access, posting remote timeout events, the current work
 * status, and requests to the main service answered through a reply listener.
 */
package com.elmeno.nquire350main;

import android.content.Context;

import com.elmeno.nquire350main.cmdcallback.RemoteTimeoutEvent;
import com.elmeno.nquire350main.net.NqMainSvcCommThread;

import org.json.JSONObject;

public interface ICitFunction {

    public enum NquireWorkStatus {
        UNINIT,
        IDLE,
        PROGRAMMING,
        KEYBOARD
    }

    Context getAppContext();

    void sendMsg2RemoteServers(String msg);

    void sendMsg2RemoteServers(byte[] data);

    boolean showIdle();

    boolean clrTxtLayer();
    boolean enableLcdBacklight(boolean enable);

    ICitRfidFunction getCitRfidFunction();

    boolean postRemoteTimeoutEvent(RemoteTimeoutEvent event);

    NquireWorkStatus getCitWorkStatus();

    void sendReqToMainSvc(JSONObject req, NqMainSvcCommThread.OnRecvReplyListener onRecvReplyListener);
}
