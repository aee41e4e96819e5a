package com.elmeno.nquire350main.net;

import org.json.JSONObject;

public interface OnNquireMainServiceEventListener {
    void OnProtocolParamUpdated(JSONObject runtimeParams);

    void onBarcodeTypePrefixUpdated();

    void OnDisplayBrightnessUpdated(int intentExtraInt);

    void OnErrMsgUpdated(JSONObject runtimeParams);

    void OnMsgMiscUpdated(JSONObject runtimeParams);

    void OnFontUpdate(JSONObject runtimeParams);

    void OnIdleMsgUpdated(JSONObject runtimeParams);

    void OnPrint(String textLine1, int intentExtraInt1, byte intentExtraByte1, int intentExtraInt2);

    void OnGpioParamUpdated(JSONObject runtimeParams);

    void OnRestartRemoteCmdConnection();

    void onTouchParamUpdated(JSONObject runtimeParams);

    void onEnableNqBarcodeId(boolean intentExtraBoolean);

    void onRfidParamUpdated(JSONObject runtimeParams);
}
