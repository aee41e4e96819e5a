// ICitService.aidl
package com.elmeno.nquire350main;

// The settings service of the CIT app: each section is read and written as JSON text.
interface ICitService {
    void basicTypes(int anInt, long aLong, boolean aBoolean, float aFloat, double aDouble, String aString);

    boolean setIdleMsg(String setJsonStr);
    String getIdleMsg();

    boolean setErrMsg(String setJsonStr);
    String getErrMsg();

    boolean setProtocolParam(String setJsonStr);
    String getProtocolParam();

    boolean setGpioParam(String setJsonStr);
    String getGpioParam();

    boolean setMsgMisc(String setJsonStr);
    String getMsgMisc();

    boolean setFont(String setJsonStr);
    String getFont();

    boolean setDisplayBrightness(int brightness);
    int getDisplayBrightness();

    boolean setTouchParam(String setJsonStr);
    String getTouchParam();

    boolean enableNqBarcodeId(boolean enable);
    boolean isNqBarcodeIdEnable();

    boolean setRfidParam(String setJsonStr);
    String getRfidParam();

    boolean setBarcodeTypePrefix(in Map map);
    Map getAllBarcodeTypePrefix();
    boolean setDefaultBarcodeTypePrefix();

    boolean print(String text, int fontSize, byte align, int timeout);

    boolean restartRemoteCmdConnection();
}
