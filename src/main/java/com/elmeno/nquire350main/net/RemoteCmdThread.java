/*
 * Base for threads that exchange CIT commands with a remote peer. Subclasses supply the transport
 * (reply, send, stop) and hand received bytes to processInput. processInput splits the bytes into
 * frames that each start at a 0x1b byte, and the byte right after 0x1b is the action code. Actions
 * listed in uiCmdArray are gathered into one CmdBlock, which is handed over once at the end of the
 * buffer. Other actions are looked up in the static callback table and passed to the listener one
 * by one in arrival order. Frames with an unknown action are dropped, and so are any bytes before
 * the first 0x1b.
 */
package com.elmeno.nquire350main.net;

import android.support.annotation.NonNull;

import com.elmeno.nquire350main.CitRuntimeParams;
import com.elmeno.nquire350main.ICitFunction;
import com.elmeno.nquire350main.cmdcallback.BeepCmdCallback;
import com.elmeno.nquire350main.cmdcallback.ClrTxtLayerCmdCallback;
import com.elmeno.nquire350main.cmdcallback.GetDiscoveryCmdCallback;
import com.elmeno.nquire350main.cmdcallback.GetFwVerCmdCallback;
import com.elmeno.nquire350main.cmdcallback.GetGpioCmdCallback;
import com.elmeno.nquire350main.cmdcallback.GetNqStateCmdCallback;
import com.elmeno.nquire350main.cmdcallback.ReadMifareCardCmdCallback;
import com.elmeno.nquire350main.cmdcallback.RemoteRebootCmdCallback;
import com.elmeno.nquire350main.cmdcallback.SetBacklightCmdCallback;
import com.elmeno.nquire350main.cmdcallback.SetGpioCmdCallback;
import com.elmeno.nquire350main.cmdcallback.SetMifareCardDetectionCmdCallback;
import com.elmeno.nquire350main.cmdcallback.SetScanCmdCallback;
import com.elmeno.nquire350main.cmdcallback.SetScanSleepCmdCallback;
import com.elmeno.nquire350main.cmdcallback.SetTimeCmdCallback;
import com.elmeno.nquire350main.cmdcallback.ShowConfCmdCallback;
import com.elmeno.nquire350main.cmdcallback.ShowIdleCmdCallback;
import com.elmeno.nquire350main.cmdcallback.TimeoutEventCmdCallback;
import com.elmeno.nquire350main.cmdcallback.WriteMifareCardCmdCallback;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public abstract class RemoteCmdThread extends Thread {
    public static final byte REMOTE_CMD_TIMEOUT_EVENT = (byte) 0xf4;
    public static final byte REMOTE_CMD_CLR_TXT_LAYER = (byte) 0xf5;
    public static final byte REMOTE_CMD_SHOW_IDLE = (byte) 0xf3;
    public static final byte REMOTE_CMD_SET_BTN = (byte) 0xf2;
    public static final byte REMOTE_CMD_CLEAR_1 = (byte) 0x24;
    public static final byte REMOTE_CMD_CLEAR_2 = (byte) 0x25;
    public static final byte REMOTE_CMD_SET_CURSOR_POS = (byte) 0x27;
    public static final byte REMOTE_CMD_SET_PIXEL_POS = (byte) 0x2c;
    public static final byte REMOTE_CMD_SET_ALIGN_TXT = (byte) 0x2e;
    public static final byte REMOTE_CMD_SET_FONT_SIZE = (byte) 0x42;
    public static final byte REMOTE_CMD_SET_PICTURE = (byte) 0xf0;
    public static final byte REMOTE_CMD_SET_TIME = (byte) 0xe0;

    public static final byte REMOTE_CMD_REBOOT = (byte) 0x5a;
    public static final byte REMOTE_CMD_SET_SCAN = (byte) 0x5b;
    public static final byte REMOTE_CMD_SET_BACKLIGHT = (byte) 0x5c;
    public static final byte REMOTE_CMD_SET_SCANNER_SLEEP = (byte) 0x5d;
    public static final byte REMOTE_CMD_BEEP = (byte) 0x5e;
    public static final byte REMOTE_CMD_GET_FW_VER = (byte) 0x5f;
    public static final byte REMOTE_CMD_OUT_GPIO = (byte) 0x7e;
    public static final byte REMOTE_CMD_IN_GPIO = (byte) 0x7f;

    public static final byte REMOTE_CMD_SHOW_CONF = (byte) 0xfe;
    public static final byte REMOTE_CMD_GET_DISCOVERY = (byte) 0xfc;
    public static final byte REMOTE_CMD_GET_NQ_STATE = (byte) 0xfd;

    public static final byte REMOTE_CMD_SET_MIFARE_CARD_DETECTION = (byte) 0xfb;
    public static final byte REMOTE_CMD_READ_MIFARE_CARD = (byte) 0xf8;
    public static final byte REMOTE_CMD_WRITE_MIFARE_CARD = (byte) 0xf9;


    /**
     * Action codes treated as display commands, which are batched rather than dispatched singly;
     * isUiCmd scans this array linearly.
     */
    private static byte[] uiCmdArray = {
            REMOTE_CMD_CLEAR_1,
            REMOTE_CMD_CLEAR_2,
            REMOTE_CMD_SET_CURSOR_POS,
            REMOTE_CMD_SET_PIXEL_POS,
            REMOTE_CMD_SET_ALIGN_TXT,
            REMOTE_CMD_SET_FONT_SIZE,
            REMOTE_CMD_SET_BTN,
            REMOTE_CMD_SET_PICTURE,
    };

    /**
     * Built once during class initialisation and shared by every RemoteCmdThread, so each callback
     * instance serves all transports. An action that is neither here nor in uiCmdArray is ignored.
     */
    private static Map<Byte, ICitCmdCallback> citCmdCallbackMap = new HashMap<>();

    static {
        citCmdCallbackMap.put(REMOTE_CMD_REBOOT, new RemoteRebootCmdCallback());
        citCmdCallbackMap.put(REMOTE_CMD_SET_SCAN, new SetScanCmdCallback());
        citCmdCallbackMap.put(REMOTE_CMD_SET_BACKLIGHT, new SetBacklightCmdCallback());
        citCmdCallbackMap.put(REMOTE_CMD_SET_SCANNER_SLEEP, new SetScanSleepCmdCallback());
        citCmdCallbackMap.put(REMOTE_CMD_BEEP, new BeepCmdCallback());
        citCmdCallbackMap.put(REMOTE_CMD_SET_TIME, new SetTimeCmdCallback());
        citCmdCallbackMap.put(REMOTE_CMD_SHOW_CONF, new ShowConfCmdCallback());
        citCmdCallbackMap.put(REMOTE_CMD_GET_DISCOVERY, new GetDiscoveryCmdCallback());
        citCmdCallbackMap.put(REMOTE_CMD_GET_NQ_STATE, new GetNqStateCmdCallback());
        citCmdCallbackMap.put(REMOTE_CMD_SET_MIFARE_CARD_DETECTION, new SetMifareCardDetectionCmdCallback());
        citCmdCallbackMap.put(REMOTE_CMD_READ_MIFARE_CARD, new ReadMifareCardCmdCallback());
        citCmdCallbackMap.put(REMOTE_CMD_WRITE_MIFARE_CARD, new WriteMifareCardCmdCallback());
        citCmdCallbackMap.put(REMOTE_CMD_OUT_GPIO, new SetGpioCmdCallback());
        citCmdCallbackMap.put(REMOTE_CMD_IN_GPIO, new GetGpioCmdCallback());
        citCmdCallbackMap.put(REMOTE_CMD_GET_FW_VER, new GetFwVerCmdCallback());
        citCmdCallbackMap.put(REMOTE_CMD_SHOW_IDLE, new ShowIdleCmdCallback());
        citCmdCallbackMap.put(REMOTE_CMD_CLR_TXT_LAYER, new ClrTxtLayerCmdCallback());
        citCmdCallbackMap.put(REMOTE_CMD_TIMEOUT_EVENT, new TimeoutEventCmdCallback());
    }

    /**
     * processInput calls this without a null check, so the listener set by the constructor must
     * stay non-null.
     */
    protected OnRecvRemoteCmdListener onRecvRemoteCmdListener = null;

    public RemoteCmdThread(@NonNull OnRecvRemoteCmdListener listener) {
        onRecvRemoteCmdListener = listener;
    }

    /**
     * reply2ReomteServer answers the particular peer given as remote (as carried by a
     * RemoteCmdSrc), while send2ReomteServer takes no peer argument.
     */
    public abstract void reply2ReomteServer(String reply, Object remote);

    public abstract void reply2ReomteServer(byte[] reply, Object remote);

    public abstract void send2ReomteServer(String msg);

    public abstract void send2ReomteServer(byte[] msg);

    public abstract void stopRemoteCmdThread();

    // Parse CIT commands.
    protected void processInput(byte[] recvBuf, int recvLen, RemoteCmdThreadMgr.RemoteCmdSrc remoteCmdSrc) {
        // At least two bytes are needed to hold a 0x1b plus an action code.
        if (recvBuf == null || recvLen < 2)
            return;
        int start = -1;
        CmdBlock uiCmdBlock = new CmdBlock();
        // The loop runs one step past the data so the last frame, which has no 0x1b after it, is
        // still closed. The i >= recvLen test comes first so recvBuf is never indexed at recvLen.
        for (int i = 0; i <= recvLen; i++) {
            if (i >= recvLen || 0x1b == recvBuf[i]) {
                // start == -1 skips bytes before the first 0x1b, and start + 1 < i requires an
                // action byte. Example: 1b 5e 01 1b 24 1b (length 6) gives frame [1b 5e 01]
                // dispatched as beep and [1b 24] added to the UI block. The trailing lone 1b is
                // dropped because 6 < 6 fails.
                if (start != -1 && start + 1 < i) {
                    byte action = recvBuf[start + 1];
                    if (isUiCmd(action)) {
                        // The copied frame keeps its leading 0x1b byte, as the callback contract
                        // expects.
                        uiCmdBlock.cmds.add(Arrays.copyOfRange(recvBuf, start, i));
                    } else {
                        ICitCmdCallback cmdCallback = citCmdCallbackMap.get(action);
                        if (cmdCallback != null) {
                            onRecvRemoteCmdListener.onRecvRemoteCitCmd(
                                    cmdCallback,
                                    Arrays.copyOfRange(recvBuf, start, i),
                                    remoteCmdSrc
                            );
                        }

                    }
                }
                // Each 0x1b marks the start of the next frame.
                start = i;
                if (i >= recvLen) {
                    // The UI block is handed over only after every non-UI frame of this buffer has
                    // been passed to the listener, whatever their order in the input.
                    if (!uiCmdBlock.cmds.isEmpty()) {
                        for (int index = 0; index < uiCmdBlock.cmds.size(); index++) {
                            byte[] cmd = uiCmdBlock.cmds.get(index);
                            System.out.println("uiCmdBlock：" + Arrays.toString(cmd) + "index" + index);
                        }
                        onRecvRemoteCmdListener.onRecvRemoteDisplayCmd(uiCmdBlock);
                    }
                    break;
                }
            }
        }
    }
    /**
     * Same frame splitting as the overload above, but the whole array length is used as the input
     * length and progress is printed to stdout.
     */
    protected void processInput(byte[] recvBuf, RemoteCmdThreadMgr.RemoteCmdSrc remoteCmdSrc) {
        int recvLen = recvBuf.length;
        System.out.println("processInput recvLen=" + recvLen);
        if (recvBuf == null || recvLen < 2)
            return;
        System.out.println("processInput长度为：" + recvLen + "数据为" + Arrays.toString(recvBuf));
        int start = -1;
        CmdBlock uiCmdBlock = new CmdBlock();
        for (int i = 0; i <= recvLen; i++) {
            if (i >= recvLen || 0x1b == recvBuf[i]) {
                System.out.println("i >= recvLen || 0x1b==recvBuf[i]");
                if (start != -1 && start + 1 < i) {
                    System.out.println("start=" + start);
                    byte action = recvBuf[start + 1];
                    if (isUiCmd(action)) {
                        System.out.println("uiCmdBlock.cmds.add");
                        uiCmdBlock.cmds.add(Arrays.copyOfRange(recvBuf, start, i));
                    } else {
                        System.out.println("not isUiCmd");
                        ICitCmdCallback cmdCallback = citCmdCallbackMap.get(action);
                        if (cmdCallback != null) {
                            onRecvRemoteCmdListener.onRecvRemoteCitCmd(
                                    cmdCallback,
                                    Arrays.copyOfRange(recvBuf, start, i),
                                    remoteCmdSrc
                            );
                        }


                    }
                }
                start = i;
                if (i >= recvLen) {
                    if (!uiCmdBlock.cmds.isEmpty()) {
                        for (int index = 0; index < uiCmdBlock.cmds.size(); index++) {
                            byte[] cmd = uiCmdBlock.cmds.get(index);
                            System.out.println("uiCmdBlock：" + Arrays.toString(cmd) + "index" + index);
                        }
                        onRecvRemoteCmdListener.onRecvRemoteDisplayCmd(uiCmdBlock);
                    }
                    break;
                }
            }
        }
    }
    /**
     * Returns true only if the action equals one of the codes in uiCmdArray.
     */
    private boolean isUiCmd(byte action) {
        boolean isUiCmd = false;
        for (byte uiCmd : uiCmdArray) {
            if (uiCmd == action) {
                isUiCmd = true;
                break;
            }
        }
        return isUiCmd;
    }

    /**
     * onRecvRemoteCitCmd receives one non-UI frame with its callback and source.
     * onRecvRemoteDisplayCmd receives all UI frames of one buffer together, in input order.
     */
    public interface OnRecvRemoteCmdListener {
        void onRecvRemoteCitCmd(ICitCmdCallback cmdCallback, byte[] citCmd, RemoteCmdThreadMgr.RemoteCmdSrc remoteCmdSrc);
        void onRecvRemoteDisplayCmd(CmdBlock uiCmdBlock);
    }

    /**
     * One instance per action code, shared through the static table. The RemoteCmdSrc argument
     * lets an implementation reply to the peer that sent the frame.
     */
    public interface ICitCmdCallback {
        /**
         * @param cmd command bytes starting at the 0x1b byte, up to (not including) the next 0x1b or the end of input
         */
        int callback(ICitFunction citFunction, CitRuntimeParams citRuntimeParams, byte[] cmd, RemoteCmdThreadMgr.RemoteCmdSrc remoteCmdSrc);
    }

}
