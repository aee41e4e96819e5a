/*
 * Holds a terminal's runtime settings, filled from JSON parameter objects: idle and error screen
 * texts, font sizes, the idle picture position, network endpoints, GPIO, touch keyboard, RFID and
 * barcode-type prefixes. Each update method reads named string keys, parses them and converts
 * units. Coordinates and font sizes are scaled from a 240x128 layout to the running device by
 * convertX and convertY, and seconds become milliseconds. Several update methods read every key
 * before assigning anything, so a failure returns false and changes nothing, while the idle, error
 * and RFID updates keep whatever parses and always return true. The two formatMsgForRemoteServer
 * overloads then apply the identifier, Base64 and separator settings to outgoing messages.
 */
package com.elmeno.nquire350main;

import android.nfc.tech.MifareClassic;
import android.os.Build;
import android.support.annotation.NonNull;
import android.util.ArrayMap;
import android.util.Base64;
import android.util.SparseArray;
import android.widget.RelativeLayout;

import com.elmeno.nquire350main.cmdcallback.RemoteTimeoutEvent;
import com.elmeno.nquire350main.utils.CommonUtils;
import com.elmeno.nquire350main.utils.GpioUtils;
import com.elmeno.nquire350main.utils.NquireLog;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class CitRuntimeParams {
    /**
     * Either empty or exactly three entries, in Idle Text1..3 order; only updateIdleMsgRuntime
     * replaces it, and only as a whole.
     */
    public List<MsgTxtParam> idleMsgTxtParamList;
    /**
     * Either empty or exactly two entries, Error Text1 then Error Text2, replaced as a whole by
     * updateErrMsgRuntime.
     */
    public List<MsgTxtParam> errMsgTxtParamList;
    /**
     * Font pixel heights already scaled by convertY; the constructor seeds both keys, so lookups
     * of either FontKey find a value.
     */
    public Map<FontKey, Integer> fontMap;
    /**
     * Stored exactly as passed to updateDisplayBrightness, with 30 as the starting value.
     */
    public int displayBrightness;

    private static final String DEFAULT_IDLE_PICTURE_PATH = "/sdcard/nquire300/res/welcome.gif";

    private static final int OLD_SCREEN_X = 240;
    private static final int OLD_SCREEN_Y = 128;
    private static final int NEW_SCREEN_X = 480;
    private static final int NEW_SCREEN_Y = 272;
    private static final int SCREEN_H700_X = 1280;
    private static final int SCREEN_H700_Y = 800;
    private static final int SCREEN_QUIRE1500_X = 1920;
    private static final int SCREEN_QUIRE1500_Y = 1080;

    public static final int TOUCH_AREA_HIGHT = 68;
    public static final int TOUCH_AREA_WIDTH = 120;

    public final static int oldScreenW = OLD_SCREEN_X;
    public final static int oldScreenH = OLD_SCREEN_Y;
    public final static int screenW = NEW_SCREEN_X;
    public final static int screenH = NEW_SCREEN_Y;
    public final static int screenH700=SCREEN_H700_Y;
    public final static int screenW700=SCREEN_H700_X;
    public final static int screenW1500=SCREEN_QUIRE1500_X;
    public final static int screenH1500=SCREEN_QUIRE1500_Y;
    /**
     * These three are computed once, when the class loads, from Build.MODEL; on the default branch
     * convertX(8) gives 16 and both one-pixel units give 2.
     */
    public static final int CURSOR_CMD_X_UNIT=convertX(8);
    public final static int PIXEL_CMD_X_UNIT = convertX(1);
    public final static int PIXEL_CMD_Y_UNIT = convertY(1);

    private boolean idlePictureEnable;
    private int idlePicX;
    private int idlePicY;

    /**
     * Milliseconds; updateMsgMiscRuntime multiplies the configured seconds by 1000.
     */
    public int idleMsgTimeout;
    public int errMsgTimeout;
    public int reconnectTimeout;

    /**
     * Charset name taken as given from "Font codepage"; defaults to GBK.
     */
    public String cmdCharset;
    public String scanEventSeparator;
    public String currencySymbol;
    public MsgEncryptType msgEncryptType;
    public boolean enableMsgIdentifier;
    /**
     * Prepended to outgoing messages only while enableMsgIdentifier is true; keeps its last value
     * when the flag is turned off.
     */
    public String msgIdentifier;
    public boolean prohibitKeyboardPrompts;
    public String gpioMsgPrefix;
    public GpioMethod gpioMethod;
    public boolean needGpioCount;
    /**
     * Milliseconds, from whole seconds in updateGpioRuntime, so after an update it is a multiple
     * of 1000 rather than the 10 ms default.
     */
    public int gpioPollSpeedMs;
    public String keyEventPrefix;
    /**
     * Milliseconds; 60000 until updateTouchRuntime sets it from seconds.
     */
    public int keyboardTimeout;
    public boolean isNqBarcodeIdEnable;
    public RemoteTimeoutEvent remoteTimeoutEvent;
    public String mode;
    public String ip;
    public int tcpPort;
    public int udpPort;
    public String httpAddr;
    public String httpserver_name;
    public String httpRequest_string; 

    private RfidRuntime rfidRuntime;

    /**
     * Keyed by barcode type id; a missing id reads as an empty prefix in getNqBarcodeTypePrefix.
     */
    private SparseArray<String> nqBarcodeTypePrefixMap;

    private static final Map<String, Integer> msgTxtLayoutParamMap;
    public List<GpioPinRuntime> gpioPinRuntimeList;
    /**
     * Lazily filled by getNewlandSn and then reused for the life of the process.
     */
    private static String newlandSn;

    static {
        // Word-to-rule table for getMsgTxtParam; both the horizontal and vertical alignment
        // lookups use it, so either accepts any of the six words, and any other word adds no rule.
        msgTxtLayoutParamMap = new HashMap<>(6);
        msgTxtLayoutParamMap.put("left", RelativeLayout.ALIGN_PARENT_LEFT);
        msgTxtLayoutParamMap.put("center", RelativeLayout.CENTER_HORIZONTAL);
        msgTxtLayoutParamMap.put("right", RelativeLayout.ALIGN_PARENT_RIGHT);
        msgTxtLayoutParamMap.put("top", RelativeLayout.ALIGN_PARENT_TOP);
        msgTxtLayoutParamMap.put("middle", RelativeLayout.CENTER_VERTICAL);
        msgTxtLayoutParamMap.put("bottom", RelativeLayout.ALIGN_PARENT_BOTTOM);
        newlandSn = null;
    }

    /**
     * Default order matters only in that fontMap uses convertY: 18 and 28 become 38 and 60 on the
     * default 272-pixel branch (18*272/128+0.5 = 38.75, truncated to 38).
     */
    public CitRuntimeParams() {
        displayBrightness = 30;
        idleMsgTxtParamList = new ArrayList<>(3);
        errMsgTxtParamList = new ArrayList<>(2);
        fontMap = new HashMap<>(2);
        fontMap.put(FontKey.KEY_FONT_SMALL, convertY(18));
        fontMap.put(FontKey.KEY_FONT_LARGE, convertY(28));

        idlePictureEnable = false;
        idlePicX = 0;
        idlePicY = 0;

        idleMsgTimeout = 3000;
        errMsgTimeout = 1000;
        reconnectTimeout = 5000;

        cmdCharset = "GBK";
        scanEventSeparator = "\n"; // LF
        currencySymbol = "\u20ac";
        msgEncryptType = MsgEncryptType.NONE;
        enableMsgIdentifier = false;
        prohibitKeyboardPrompts = false;
        msgIdentifier = "";

        gpioMsgPrefix = "";
        gpioMethod = GpioMethod.ON_READ;
        needGpioCount = false;
        gpioPollSpeedMs = 10;

        mode="";
        ip="";
        tcpPort=9101;
        udpPort=9000;
        httpAddr="";
        httpserver_name="";
        httpRequest_string="";

        gpioPinRuntimeList = new ArrayList<>(2);
        // Two input pins are preset, reported as "0" and "1"; GpioUtils supplies their device
        // paths.
        gpioPinRuntimeList.add(new GpioPinRuntime("INPIN1", "0", GpioUtils.INPIN1));
        gpioPinRuntimeList.add(new GpioPinRuntime("INPIN2", "1", GpioUtils.INPIN2));

        keyEventPrefix = "K";
        keyboardTimeout = 60000;

        isNqBarcodeIdEnable = false;

        remoteTimeoutEvent = null;

        // RFID settings live in a private holder reached only through the getters below and
        // updateRfidRuntime.
        rfidRuntime = new RfidRuntime();
        nqBarcodeTypePrefixMap = new SparseArray<>();
    }

    /**
     * The picture path is fixed; only the enable flag and the position are configurable.
     */
    public String getIdlePicturePath() {
        return DEFAULT_IDLE_PICTURE_PATH;
    }

    public boolean isIdlePictureEnable() {
        return idlePictureEnable;
    }

    public void setIdlePictureEnable(boolean idlePictureEnable) {
        this.idlePictureEnable = idlePictureEnable;
    }

    public int getIdlePicX() {
        return idlePicX;
    }

    public void setIdlePicX(int idlePicX) {
        this.idlePicX = idlePicX;
    }

    public int getIdlePicY() {
        return idlePicY;
    }

    public void setIdlePicY(int idlePicY) {
        this.idlePicY = idlePicY;
    }


    /**
     * Scales a y value from the 128-pixel-high layout to the device height chosen by Build.MODEL,
     * rounding half up via +0.5 and a truncating cast. For example, oldY 10 on the 272-pixel
     * branch gives 10*272/128 = 21.25, then 21.75, then 21; on the 800-pixel branch it gives 62.5,
     * then 63. Unknown models fall back to 272.
     */
    public static int convertY(int oldY) {

        final int finalY;
        // Scale from the old 128px screen height to the device's screen height
        if ("NQuire 300".equals(Build.MODEL)) {
            finalY = (int) (1.0f * oldY * NEW_SCREEN_Y / OLD_SCREEN_Y + 0.5f);
        } else if ("NQ300".equals(Build.MODEL)) {
            finalY = (int) (1.0f * oldY * NEW_SCREEN_Y / OLD_SCREEN_Y + 0.5f);
        } else if ("NQ700".equals(Build.MODEL)) {
            finalY = (int) (1.0f * oldY * SCREEN_H700_Y / OLD_SCREEN_Y + 0.5f);
        } else if ("NQ1000-II".equals(Build.MODEL)) {
            finalY = (int) (1.0f * oldY * SCREEN_H700_Y / OLD_SCREEN_Y + 0.5f);
        } else if ("NQPAD".equals(Build.MODEL)) {
            finalY = (int) (1.0f * oldY * SCREEN_QUIRE1500_Y / OLD_SCREEN_Y + 0.5f);
        } else {
            finalY = (int) (1.0f * oldY * NEW_SCREEN_Y / OLD_SCREEN_Y + 0.5f);
        }

        return finalY;
    }

    /**
     * Scales an x value from the 240-pixel-wide layout to the device width chosen by Build.MODEL,
     * rounding half up. For example, oldX 100 gives exactly 200 on the 480 branch, 533.33 then 533
     * on the 1280 branch, and 800 on the 1920 branch; unknown models use 480.
     */
    public static int convertX(int oldX) {

        final int finalX;
        if ("NQuire 300".equals(Build.MODEL)) {
            finalX = (int) (1.0f * oldX * NEW_SCREEN_X / OLD_SCREEN_X + 0.5f);
        } else if ("NQ300".equals(Build.MODEL)) {
            finalX = (int) (1.0f * oldX * NEW_SCREEN_X / OLD_SCREEN_X + 0.5f);
        } else if ("NQ700".equals(Build.MODEL)) {
            finalX = (int) (1.0f * oldX * SCREEN_H700_X / OLD_SCREEN_X + 0.5f);
        } else if ("NQ1000-II".equals(Build.MODEL)) {
            finalX = (int) (1.0f * oldX * SCREEN_H700_X / OLD_SCREEN_X + 0.5f);
        } else if ("NQPAD".equals(Build.MODEL)) {
            finalX = (int) (1.0f * oldX * SCREEN_QUIRE1500_X / OLD_SCREEN_X + 0.5f);
        } else {
            finalX = (int) (1.0f * oldX * NEW_SCREEN_X / OLD_SCREEN_X + 0.5f);
        }

        return finalX;
    }

    /**
     * Fetches the serial from CommonUtils on first use and caches it; it is used to fill
     * "${serial}" in the message identifier.
     */
    public static String getNewlandSn() {
        if (newlandSn == null) {
            newlandSn = CommonUtils.getNewlandSn();
        }

        return newlandSn;
    }

    /**
     * Applies the idle screen settings and always returns true; each part is guarded separately,
     * so one bad value does not block the others.
     */
    public boolean updateIdleMsgRuntime(JSONObject paramObj) {
        NquireLog.d("updateIdleMsgRuntime:" + paramObj.toString());

        MsgTxtParam txt1 = getMsgTxtParam(paramObj, "Idle Text1");
        MsgTxtParam txt2 = getMsgTxtParam(paramObj, "Idle Text2");
        MsgTxtParam txt3 = getMsgTxtParam(paramObj, "Idle Text3");
        // The list is swapped only when all three texts parse; if any is null, the previous three
        // entries stay in place.
        if (txt1 != null && txt2 != null && txt3 != null) {
            idleMsgTxtParamList.clear();
            idleMsgTxtParamList.add(txt1);
            idleMsgTxtParamList.add(txt2);
            idleMsgTxtParamList.add(txt3);
        }

        try {
            // Any value other than "Yes", ignoring case, disables the picture; a missing key
            // leaves the flag unchanged.
            boolean paramVal = paramObj.getString("Picture").equalsIgnoreCase("Yes");
            setIdlePictureEnable(paramVal);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // Picture positions use the same layout scaling as the texts, so "Picture X Pos" 120
            // lands at 240 on a 480-pixel-wide screen.
            int x = convertX(Integer.parseInt(paramObj.getString("Picture X Pos")));
            setIdlePicX(x);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            int y = convertY(Integer.parseInt(paramObj.getString("Picture Y Pos")));
            setIdlePicY(y);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Replaces both error texts only when both parse, otherwise keeps the old pair; returns true
     * either way.
     */
    public boolean updateErrMsgRuntime(JSONObject paramObj) {
        MsgTxtParam txt1 = getMsgTxtParam(paramObj, "Error Text1");
        MsgTxtParam txt2 = getMsgTxtParam(paramObj, "Error Text2");
        if (txt1 != null && txt2 != null) {
            errMsgTxtParamList.clear();
            errMsgTxtParamList.add(txt1);
            errMsgTxtParamList.add(txt2);
        }

        return true;
    }
    // CIT Nquire udp/tcp protocol parameter update
    public boolean updateNquireProtocolRuntime(JSONObject paramObj) {
        // All seven keys are read and both ports parsed before any field is assigned, so a missing
        // key or a bad port number returns false and leaves every endpoint field as it was.
        try {
            String remoteIp = paramObj.getString("Remote IP address");
            int remoteTcpPort = Integer.parseInt(paramObj.getString("TCP port"));
            int remoteUdpPort = Integer.parseInt(paramObj.getString("UDP port"));
            String remoteMode=paramObj.getString("Mode");
            String httpIp=paramObj.getString("Http address");
            String servername=paramObj.getString("remote server name");
            String httpString=paramObj.getString("HTTP request string");

            this.ip=remoteIp;
            this.tcpPort=remoteTcpPort;
            this.udpPort=remoteUdpPort;
            this.mode=remoteMode;
            this.httpAddr=httpIp;
            this.httpserver_name=servername;
            this.httpRequest_string=httpString;

            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Reads and parses everything first, so a missing key or non-numeric poll speed returns false
     * with nothing changed.
     */
    public boolean updateGpioRuntime(JSONObject paramJson) {
        try {
            String gpioPrefix = paramJson.getString("Server message prefix");
            String strVal = paramJson.getString("Append event counter");
            boolean gpioCount = strVal.equalsIgnoreCase("Yes");
            strVal = paramJson.getString("Method");
            int gpioPollSeconds = Integer.parseInt(paramJson.getString("Poll speed (seconds)"));
            // Seconds to milliseconds, for example a poll speed of 2 becomes 2000.
            int gpioPollMs = gpioPollSeconds * 1000;

            gpioMsgPrefix = gpioPrefix;
            needGpioCount = gpioCount;
            gpioPollSpeedMs = gpioPollMs;

            // An unrecognised method string keeps the current gpioMethod, while the prefix,
            // counter flag and poll speed above are still applied.
            if ("On read GPIO".equalsIgnoreCase(strVal)) {
                gpioMethod = GpioMethod.ON_READ;
            } else if ("On change".equalsIgnoreCase(strVal)) {
                gpioMethod = GpioMethod.ON_CHANGE;
            } else if ("Poll".equalsIgnoreCase(strVal)) {
                gpioMethod = GpioMethod.POLL;
            }

            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Every key is read and every number parsed before assignment, so any missing key or bad
     * number returns false and leaves all these settings unchanged.
     */
    public boolean updateMsgMiscRuntime(JSONObject paramObj) {
        try {
            int idleTimeout = Integer.parseInt(paramObj.getString("Idle message timeout"));
            int errTimeout = Integer.parseInt(paramObj.getString("Error message timeout"));
            String cmdCodePage = paramObj.getString("Font codepage");
            String scanEventSep = paramObj.getString("Scan event separator");
            String currency = paramObj.getString("Currency symbol");
            String encryptType = paramObj.getString("Message encryption");
            boolean enableIdentifier = "Yes".equalsIgnoreCase(paramObj.getString("Use Custom NQuire identifier"));
            String identifier = paramObj.getString("Custom NQuire identifier");
            boolean prohibitKeyboardPrompts = "Yes".equalsIgnoreCase(paramObj.getString("Prohibit prompts when working on keyboard input"));
            int reconnectTimeout = Integer.parseInt(paramObj.getString("Reconnect timeout"));

            // Only LF, CR and CRLF (case-sensitive) are recognised; any other value keeps the
            // current separator.
            if ("LF".equals(scanEventSep)) {
                this.scanEventSeparator = "\n";
            } else if ("CR".equals(scanEventSep)) {
                this.scanEventSeparator = "\r";
            } else if ("CRLF".equals(scanEventSep)) {
                this.scanEventSeparator = "\r\n";
            }

            this.cmdCharset = cmdCodePage;
            this.idleMsgTimeout = idleTimeout * 1000;
            this.errMsgTimeout = errTimeout * 1000;
            this.currencySymbol = currency;
            // Unrecognised encryption names keep the current type rather than resetting to NONE.
            if ("none".equalsIgnoreCase(encryptType)) {
                this.msgEncryptType = MsgEncryptType.NONE;
            } else if ("base64".equalsIgnoreCase(encryptType)) {
                this.msgEncryptType = MsgEncryptType.BASE64;
            }
            this.enableMsgIdentifier = enableIdentifier;
            if (enableIdentifier) {

                // Every "${serial}" is replaced with the cached serial, so "T-${serial}" with
                // serial 123 becomes "T-123"; when the identifier is disabled, msgIdentifier keeps
                // its previous value.
                this.msgIdentifier = identifier.replace("${serial}",getNewlandSn() );

            }
            this.prohibitKeyboardPrompts=prohibitKeyboardPrompts;
            this.reconnectTimeout=reconnectTimeout*1000;

            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public boolean updateFontRuntime(JSONObject paramObj) {
        NquireLog.d("updateFontRuntime:" + paramObj.toString());
        try {
            // Both sizes are parsed and scaled before either is stored, so the two fonts change
            // together or not at all; a small size of 18 becomes 38 on the 272-pixel branch.
            int smallFontY = convertY(Integer.parseInt(paramObj.getString("Font size small")));
            int largeFontY = convertY(Integer.parseInt(paramObj.getString("Font size large")));
            fontMap.put(FontKey.KEY_FONT_SMALL, smallFontY);
            fontMap.put(FontKey.KEY_FONT_LARGE, largeFontY);

            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    public boolean updateDisplayBrightness (int brightness) {
        displayBrightness = brightness;
        return true;
    }

    /**
     * Both values are read before assignment; a timeout of 30 seconds becomes 30000 ms, and a
     * failure returns false with nothing changed.
     */
    public boolean updateTouchRuntime(JSONObject paramJson) {
        try {
            String eventPrefix = paramJson.getString("Touch message prefix");
            int timeoutSeconds = Integer.parseInt(paramJson.getString("Touch keyboard timeout (seconds)"));

            keyEventPrefix = eventPrefix;
            keyboardTimeout = timeoutSeconds * 1000;

            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    public boolean updateNqBarcodeIdEnableRuntime(boolean enableValue) {
        isNqBarcodeIdEnable = enableValue;
        return true;
    }

    /**
     * Each RFID setting sits in its own try block, so a missing or malformed key skips only that
     * setting; the method returns true regardless.
     */
    public boolean updateRfidRuntime(JSONObject paramJson) {
        try {
            rfidRuntime.remoteMsgPrefix = paramJson.getString("Rfid message prefix");
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // The hex text is turned into key bytes by CommonUtils; getRfidKeyA hands out copies
            // of them.
            rfidRuntime.keyA = CommonUtils.hexStringToBytes(paramJson.getString("Access key A"));
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // Expects comma-separated sector:block pairs, so "1:0,2:1" yields two entries (1,0)
            // and (2,1); an empty value clears the list.
            String sector2ReadVal = paramJson.getString("Sectors to read");
            if (sector2ReadVal.isEmpty()) {
                rfidRuntime.sectorBlockInfoList.clear();
            } else {
                String[] sectorBlockStrList = sector2ReadVal.split(",");
                // The new list is built completely before the old one is cleared, so a malformed
                // pair such as "1" without a colon or "x:0" throws first and the previous list
                // survives.
                List<CitRfidSectorBlockInfo> newBlockInfoList = new ArrayList<>();
                for (String sectorBlockStr : sectorBlockStrList) {
                    CitRfidSectorBlockInfo sectorBlockInfo = new CitRfidSectorBlockInfo();
                    String[] split = sectorBlockStr.split(":");
                    sectorBlockInfo.sector = Integer.parseInt(split[0]);
                    sectorBlockInfo.block = Integer.parseInt(split[1]);
                    newBlockInfoList.add(sectorBlockInfo);
                }
                rfidRuntime.sectorBlockInfoList.clear();
                rfidRuntime.sectorBlockInfoList.addAll(newBlockInfoList);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            String cardNumFormatVal = paramJson.getString("Cardnum formatting");
            if (cardNumFormatVal.equalsIgnoreCase("hexadecimal")) {
                rfidRuntime.cardNumFormat = CitRfidCardNumFormat.HEXADECIAML;
            } else if (cardNumFormatVal.equalsIgnoreCase("binary")) {
                rfidRuntime.cardNumFormat = CitRfidCardNumFormat.BINARY;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            String sendCardNumOnlyVal = paramJson.getString("Send card number only");
            rfidRuntime.sendCardNumOnly = "Yes".equalsIgnoreCase(sendCardNumOnlyVal);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            String sectorDataFormatVal = paramJson.getString("Sector data format");
            if (sectorDataFormatVal.equalsIgnoreCase("binary")) {
                rfidRuntime.sectorDataFormat = CitRfidSectorDataFormat.BINARY;
            } else if (sectorDataFormatVal.equalsIgnoreCase("hex escapes")) {
                rfidRuntime.sectorDataFormat = CitRfidSectorDataFormat.HEX_ESCAPES;
            } else if (sectorDataFormatVal.equalsIgnoreCase("base 64")) {
                rfidRuntime.sectorDataFormat = CitRfidSectorDataFormat.BASE64;
            } else if (sectorDataFormatVal.equalsIgnoreCase("hex")) {
                rfidRuntime.sectorDataFormat = CitRfidSectorDataFormat.HEX;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            String sectorDataSeperatorVal = paramJson.getString("Sector data seperator");
            // Lookup is exact and case-sensitive against the six words in RfidRuntime; an unknown
            // word yields null and keeps the current separator.
            String sectorDataSeperator = RfidRuntime.getSectorDataSeperator(sectorDataSeperatorVal);
            if (sectorDataSeperator != null) {
                rfidRuntime.sectorDataSeperator = sectorDataSeperator;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            String noScanBeepVal = paramJson.getString("Suppress scan beep");
            // The flag is inverted: "Yes" to suppressing the beep turns prompt sound off, and any
            // other value turns it on.
            rfidRuntime.promptSoundEnable = !"Yes".equalsIgnoreCase(noScanBeepVal);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            String accessViolation = paramJson.getString("Access violation");
            // The three message texts pass through CommonUtils.escapeString before being stored.
            rfidRuntime.accessViolation = CommonUtils.escapeString(accessViolation);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            String incompleteScan = paramJson.getString("Incomplete scan");
            rfidRuntime.incompleteScan = CommonUtils.escapeString(incompleteScan);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            String writeError = paramJson.getString("Write error message");
            rfidRuntime.writeErrMsg = CommonUtils.escapeString(writeError);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return true;
    }

    /**
     * The array is sized to the list, so toArray fills it in place; it holds the same block-info
     * objects as the stored list.
     */
    public CitRfidSectorBlockInfo[] getRfidSectorBlockToRead() {
        CitRfidSectorBlockInfo[] blockInfos = new CitRfidSectorBlockInfo[rfidRuntime.sectorBlockInfoList.size()];
        return rfidRuntime.sectorBlockInfoList.toArray(blockInfos);
    }

    public byte[] getRfidKeyA() {
        // Returns a copy so callers cannot alter the stored key bytes; null stays null.
        return rfidRuntime.keyA == null ? null : Arrays.copyOf(rfidRuntime.keyA, rfidRuntime.keyA.length);
    }

    public CitRfidCardNumFormat getRfidCardNumFormat() {
        return rfidRuntime.cardNumFormat;
    }

    public boolean sendRfidCardNumOnly() {
        return rfidRuntime.sendCardNumOnly;
    }

    public CitRfidSectorDataFormat getRfidSectorDataFormat() {
        return rfidRuntime.sectorDataFormat;
    }

    public String getRfidDataSeperator() {
        return rfidRuntime.sectorDataSeperator;
    }

    public String getRfidAccessViolation() {
        return rfidRuntime.accessViolation;
    }

    public String getRfidIncompleteScan() {
        return rfidRuntime.incompleteScan;
    }

    public String getRfidWriteErrMsg() {
        return rfidRuntime.writeErrMsg;
    }
    public String getRfidRemoteMsgPrefix(){
        return rfidRuntime.remoteMsgPrefix;
    }
    public boolean isRfidNewTagDetectionEnable() {
        return rfidRuntime.newTagDetectionEnable;
    }

    public void setRfidNewTagDetectionEnable(boolean enable) {
        rfidRuntime.newTagDetectionEnable = enable;
    }

    public boolean isRfidPromptSoundEnable() {
        return rfidRuntime.promptSoundEnable;
    }

    public String getNqBarcodeTypePrefix(int elmenoU3Id) {
        // Falls back to an empty string when no prefix is mapped for the id, so callers can
        // concatenate without a null check.
        return nqBarcodeTypePrefixMap.get(elmenoU3Id, "");
    }

    /**
     * Clears the old mapping first, so ids absent from the new map lose their prefix; keys must be
     * Integer and values String for the casts below.
     */
    public boolean updateNqBarcodeTypePrefix(Map typePrefixMap) {
        nqBarcodeTypePrefixMap.clear();
        Set keySet = typePrefixMap.keySet();
        for (Object key : keySet) {
            nqBarcodeTypePrefixMap.put((Integer)key, (String)typePrefixMap.get(key));
        }

        return true;
    }

    /**
     * Order is identifier, then optional Base64 over identifier plus message, then the separator
     * left unencoded. For example, identifier "ID", message "A", Base64 and LF give "SURB\n".
     */
    public String formatMsgForRemoteServer(@NonNull String msg) {
        String treatedMsg = msg;
        if (enableMsgIdentifier) {
            treatedMsg = msgIdentifier + treatedMsg;
        }

        if (msgEncryptType == MsgEncryptType.BASE64) {
            // getBytes() here uses the platform default charset, not cmdCharset.
            treatedMsg = Base64.encodeToString(treatedMsg.getBytes(), Base64.NO_WRAP);
        }
        treatedMsg += scanEventSeparator;

        return treatedMsg;
    }

    /**
     * Byte-level counterpart of the string overload with the same order: identifier, optional
     * Base64 over identifier plus message, then the raw separator.
     */
    public byte[] formatMsgForRemoteServer(@NonNull byte[] msg) {
        byte[] ret;
        byte[] seperatorBytes = scanEventSeparator.getBytes();
        byte[] identifierBytes = msgIdentifier.getBytes();
        // Capacity example: a 2-byte identifier, a 10-byte message and a 1-byte separator give (2
        // + 10) * 3 + 1 + 1 = 38 bytes, while Base64 of 12 bytes needs only 16. The extra byte
        // holds Base64 of a single byte, which needs 4. The identifier is counted even when it is
        // disabled.
        int total = (identifierBytes.length + msg.length) * 3 + 1 + seperatorBytes.length;

        ByteBuffer treatedBuf = ByteBuffer.allocate(total);
        if (enableMsgIdentifier) {
            treatedBuf.put(identifierBytes);
        }
        treatedBuf.put(msg);
        if (msgEncryptType == MsgEncryptType.BASE64) {
            // flip limits reading to the identifier and message just written; clear then resets
            // the position to 0, so the encoded bytes overwrite the raw ones instead of following
            // them.
            treatedBuf.flip();
            byte[] base64Data = new byte[treatedBuf.limit()];
            treatedBuf.get(base64Data);
            byte[] encodedBytes = Base64.encode(base64Data,  Base64.NO_WRAP);
            treatedBuf.clear();
            treatedBuf.put(encodedBytes);
        }
        treatedBuf.put(seperatorBytes);
        // The final flip makes limit the number of bytes written, so the returned array is trimmed
        // to the real length rather than the buffer capacity.
        treatedBuf.flip();
        ret = new byte[treatedBuf.limit()];
        treatedBuf.get(ret);
        return ret;
    }

    /**
     * Builds one text entry from six keys sharing a prefix: the text itself plus " Size", " X
     * Pos", " Y Pos", " Hor Align" and " Vert Align". It returns null when any key is missing or a
     * position is not an integer, which makes the callers keep their old lists.
     */
    private MsgTxtParam getMsgTxtParam(JSONObject paramVal, String paramKeyPrefix) {
        try {
            String data = paramVal.getString(paramKeyPrefix);

            String strVal = paramVal.getString(paramKeyPrefix + " Size");
            FontKey fontKey = FontKey.KEY_FONT_SMALL;
            // Case-sensitive: only exactly "large" selects the large font; anything else,
            // including "Large", gives small.
            if (strVal.equals("large")) {
                fontKey = FontKey.KEY_FONT_LARGE;
            }

            strVal = paramVal.getString(paramKeyPrefix + " X Pos");
            int x = Integer.parseInt(strVal);
            x = convertX(x);

            strVal = paramVal.getString(paramKeyPrefix + " Y Pos");
            int y = Integer.parseInt(strVal);
            y = convertY(y);

            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            strVal = paramVal.getString(paramKeyPrefix + " Hor Align");
            Integer align = msgTxtLayoutParamMap.get(strVal);
            if (align != null) {
                layoutParams.addRule(align);
            }

            strVal = paramVal.getString(paramKeyPrefix + " Vert Align");
            align = msgTxtLayoutParamMap.get(strVal);
            if (align != null) {
                layoutParams.addRule(align);
            }

            // Positions become left and top margins in device pixels, so "X Pos" 10 becomes a left
            // margin of 20 on a 480-pixel-wide screen.
            layoutParams.setMargins(x, y, 0, 0);

            return new MsgTxtParam(data, fontKey, layoutParams);
        } catch (JSONException | NumberFormatException e) {
            e.printStackTrace();
        }

        return null;
    }

    public static class MsgTxtParam {
        String txt;
        RelativeLayout.LayoutParams layoutParams;
        FontKey fontKey;

        public MsgTxtParam(String txt, FontKey fontKey, RelativeLayout.LayoutParams layoutParams) {
            this.txt = txt;
            this.layoutParams = layoutParams;
            this.fontKey = fontKey;
        }
    }

    public enum GpioMethod {
        ON_READ, ON_CHANGE, POLL
    }

    public enum MsgEncryptType {
        NONE, BASE64
    }

    private static class RfidRuntime {
        /**
         * Maps the configured separator words to the strings placed between RFID sector data
         * values.
         */
        private static final Map<String, String> SECTOR_DATA_SEPERATOR_MAP = new ArrayMap<>();

        static {
            SECTOR_DATA_SEPERATOR_MAP.put("none", "");
            SECTOR_DATA_SEPERATOR_MAP.put("space", " ");
            SECTOR_DATA_SEPERATOR_MAP.put("tab", "\t");
            SECTOR_DATA_SEPERATOR_MAP.put("comma", ",");
            SECTOR_DATA_SEPERATOR_MAP.put("colon", ":");
            SECTOR_DATA_SEPERATOR_MAP.put("semicolon", ";");
        }

        public String remoteMsgPrefix = "MF";
        /**
         * Starts with the MifareClassic default key until "Access key A" is configured.
         */
        public byte[] keyA = MifareClassic.KEY_DEFAULT;
        /**
         * Final and shared: updateRfidRuntime clears and refills this list rather than replacing
         * it.
         */
        public final List<CitRfidSectorBlockInfo> sectorBlockInfoList = new ArrayList<>();
        public CitRfidCardNumFormat cardNumFormat = CitRfidCardNumFormat.HEXADECIAML;
        public boolean sendCardNumOnly = false;
        public CitRfidSectorDataFormat sectorDataFormat = CitRfidSectorDataFormat.BINARY;
        public String sectorDataSeperator = "";
        public String accessViolation = "";
        public String incompleteScan = "";
        public String writeErrMsg = "";
        /**
         * Not touched by updateRfidRuntime; only setRfidNewTagDetectionEnable changes it.
         */
        public boolean newTagDetectionEnable = true;
        public boolean promptSoundEnable = true;

        public static String getSectorDataSeperator(String seperatorStr) {
            return SECTOR_DATA_SEPERATOR_MAP.get(seperatorStr);
        }
    }

    public static class CitRfidSectorBlockInfo {
        /**
         * Both stay -1 unless parsed from a "sector:block" pair.
         */
        public int sector = -1;
        public int block = -1;

        public CitRfidSectorBlockInfo() {

        }
    }

    public enum CitRfidCardNumFormat {
        HEXADECIAML, BINARY
    }

    public enum CitRfidSectorDataFormat {
        BINARY, BASE64, HEX_ESCAPES, HEX
    }

    public enum FontKey {
        KEY_FONT_SMALL, KEY_FONT_LARGE
    }

    public static class GpioPinRuntime {
        public String switchName = null;
        public String reportNr = null;
        public String pinPath = null;
        /**
         * Starts at 1; nothing in this class increments it.
         */
        public long changeCount = 1;

        public GpioPinRuntime(@NonNull String switchName, @NonNull String reportNr, @NonNull String pinPath) {
            this.switchName = switchName;
            this.reportNr = reportNr;
            this.pinPath = pinPath;
        }
    }
}
