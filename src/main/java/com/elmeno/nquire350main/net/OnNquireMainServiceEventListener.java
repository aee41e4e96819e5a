/*
 * Callback contract for delivering updated settings and requested actions to a listener. Most
 * methods carry the changed runtime parameters as JSON, and the others pass a brightness value, a
 * print request with font size, alignment and timeout, an enable flag, or nothing.
 */
package com.elmeno.nquire350main.net;

import org.json.JSONObject;

public interface OnNquireMainServiceEventListener {
    void OnProtocolParamUpdated(JSONObject runtimeParams);

    void onBarcodeTypePrefixUpdated();

    void OnDisplayBrightnessUpdated(int brightness);

    void OnErrMsgUpdated(JSONObject runtimeParams);

    void OnMsgMiscUpdated(JSONObject runtimeParams);

    void OnFontUpdate(JSONObject runtimeParams);

    void OnIdleMsgUpdated(JSONObject runtimeParams);

    void OnPrint(String text, int fontSize, byte align, int timeout);

    void OnGpioParamUpdated(JSONObject runtimeParams);

    void OnRestartRemoteCmdConnection();

    void onTouchParamUpdated(JSONObject runtimeParams);

    void onEnableNqBarcodeId(boolean enable);

    void onRfidParamUpdated(JSONObject runtimeParams);
}
