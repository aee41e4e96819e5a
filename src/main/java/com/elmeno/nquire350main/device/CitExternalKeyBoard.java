/*
 * Assembles key presses from an external keyboard into values sent to the remote servers. recv
 * maps key-code names to digits, operator characters, ENTER or DEL and edits a buffer held by
 * KeyBoardBufferMgr. ENTER posts a delayed message to a background HandlerThread, which puts "U"
 * in front of the buffer, passes the result to onRecvData and clears the buffer. onRecvData sends
 * the value when the work status and mode allow it, may show it through the display listener, and
 * in TCP client mode checks the stored connection status and schedules one resend on failure.
 * start must run before recv, because recv uses the buffer manager that start creates and stop
 * discards.
 */
package com.elmeno.nquire350main.device;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.support.annotation.NonNull;
import android.util.Log;

import com.elmeno.nquire350main.CitRuntimeParams;
import com.elmeno.nquire350main.ICitFunction;
import com.elmeno.nquire350main.utils.NquireFileOpr;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class CitExternalKeyBoard {

    private final String LOG_TAG = getClass().getSimpleName();

    /**
     * Identifies the delayed send message, both when it is posted and when pending copies are
     * removed.
     */
    private static final int MSGID_INCOMING_KEYCODE = 5939;

    private Context mContext;
    private CitRuntimeParams citRuntimeParams;
    private ICitFunction citFunction;

    private Handler citMainThreadHandler = null;

    private KeyBoardBufferMgr keyBoardBufferMgr = null;

    /**
     * When null there are no send callbacks and no retry after a TCP failure.
     */
    private onKeyBoardSendDataListener keyBoardSendDataListener = null;

    /**
     * Sets both listeners together; passing null for either one turns that one off.
     */
    public void setOnKeyBoardSendDataListener(onKeyBoardSendDataListener keyBoardSendDataListener, onDiplayTypeValueListener onDiplayTypeValue) {
        this.keyBoardSendDataListener = keyBoardSendDataListener;
        this.displayEnterValueListener = onDiplayTypeValue;
    }

    public interface onKeyBoardSendDataListener {
        void onSend();

        void onSendFailed();
    }

    public CitExternalKeyBoard(@NonNull Context context, @NonNull ICitFunction citFunction, @NonNull CitRuntimeParams citRuntimeParams) {
        this.mContext = context;
        this.citFunction = citFunction;
        this.citRuntimeParams = citRuntimeParams;
    }

    public boolean start() {
        keyBoardBufferMgr = new KeyBoardBufferMgr();
        keyBoardBufferMgr.start();
        return true;
    }

    /**
     * Pending delayed sends are dropped, so a value finished less than 300 ms before stop is never
     * sent.
     */
    public boolean stop() {
        if (keyBoardBufferMgr != null) {
            keyBoardBufferMgr.stop();
        }
        keyBoardBufferMgr = null;
        return true;
    }

    /**
     * Names found in neither map are ignored. Digits go through append(int), which appends the
     * decimal digit, so KEYCODE_1, KEYCODE_NUMPAD_2 and KEYCODE_ENTER buffer "12" and send "U12"
     * about 300 ms later.
     */
    public void recv(String KeyCode) {
        if (KeyCodeMap.containsKey(KeyCode)) {
            int value = KeyCodeMap.get(KeyCode);
            Log.d("ContentValues", "CitExternalKeyBoard recv: " + value);
            // 13 and 10 are the markers KeyCodeMap uses for ENTER and DEL; they never reach the
            // buffer.
            if (value == 13)
                keyBoardBufferMgr.finish();
            else if (value == 10)
                keyBoardBufferMgr.delete();
            else if (value >= 0 && value <= 9)
                keyBoardBufferMgr.append(value);
            else {
                Log.d("ContentValues", "CitExternalKeyBoard recv: null");
            }
        }
        // The operator names are not in KeyCodeMap, so each name matches at most one of the two
        // maps.
        if (KeyCodeCharacterMap.containsKey(KeyCode)) {
            char value = KeyCodeCharacterMap.get(KeyCode);
            Log.d("ContentValues", "CitExternalKeyBoard recv: " + value);
            keyBoardBufferMgr.append(value);
        }
    }

    /**
     * Runs on the watch thread. Values are dropped outside IDLE and KEYBOARD status, and they are
     * always dropped in HTTP client mode.
     */
    private void onRecvData(String value) {
        if ((citFunction.getCitWorkStatus() == ICitFunction.NquireWorkStatus.IDLE || citFunction.getCitWorkStatus() == ICitFunction.NquireWorkStatus.KEYBOARD)
                && !"HTTP client".equals(citRuntimeParams.mode)
        ) {
            // The prompt is shown only when prompts are allowed and a display listener is set.
            if (!citRuntimeParams.prohibitKeyboardPrompts) {
                if (displayEnterValueListener != null)
                    displayEnterValueListener.onDisplay("you enterd '" + value + " '");
            }
            // Kept in a field so the delayed resend reads it when the resend fires; a value
            // entered before then replaces it.
            keyboardValue = value;
            citFunction.sendMsg2RemoteServers(value);
            {
                // Unlike the built-in scanner, there is no pause before the status is read back.
                if ("TCP client".equals(citRuntimeParams.mode)) {
                    Log.d("CitExternalKeyBoard", "onReceive: ");
                    NquireFileOpr nquireFileOpr = NquireFileOpr.getInstance();
                    String result = nquireFileOpr.load();
                    Log.d("CitExternalKeyBoard", "" + result);
                    // The status text is compared case-insensitively, and anything else counts as
                    // success.
                    if (result.equalsIgnoreCase("tcp client connect fail"))//TCP连接失败
                    {
                        if (null != keyBoardSendDataListener) {
                            keyBoardSendDataListener.onSendFailed();
                            final Timer timer = new Timer();
                            // Runs once on the timer thread. It resends keyboardValue as it is
                            // then, reports onSend without checking the result, and cancels the
                            // timer so its thread ends.
                            TimerTask task = new TimerTask() {
                                @Override
                                public void run() {
                                    citFunction.sendMsg2RemoteServers(keyboardValue);
                                    keyBoardSendDataListener.onSend();
                                    timer.cancel();
                                }
                            };
                            // Each failure creates a separate Timer, so consecutive failures
                            // schedule separate resends.
                            timer.schedule(task, citRuntimeParams.reconnectTimeout);
                        }
                    } else {
                        if (null != keyBoardSendDataListener) {
                            keyBoardSendDataListener.onSend();
                        }
                    }
                } else if (null != keyBoardSendDataListener) {
                    keyBoardSendDataListener.onSend();
                }
            }


        }
    }

    /**
     * Owns the text buffer and the background thread that sends it. A StringBuffer is used because
     * it is synchronized: characters are appended on the thread that calls recv, while the watch
     * thread reads and clears the buffer.
     */
    private class KeyBoardBufferMgr {

        private StringBuffer keycodeBuffer = new StringBuffer();

        private HandlerThread keycodeWatchThread = null;

        private final HandlerWrapper keycodeWatchThreadHandlerWrapper = new HandlerWrapper();

        private Handler.Callback keycodeWatchThreadHandlerCallback = new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                boolean handled = false;
                switch (msg.what) {
                    case MSGID_INCOMING_KEYCODE:
                        Log.d("ContentValues", "handleMessage: " + keycodeBuffer.toString());
                        // An empty buffer still sends "U" on its own, for example when ENTER is
                        // pressed with no digits.
                        onRecvData(new StringBuilder().append("U").append(keycodeBuffer.toString()).toString());
                        // The buffer is cleared only after onRecvData returns, including any TCP
                        // status check.
                        keycodeBuffer.delete(0, keycodeBuffer.length());
                        handled = true;
                        break;
                    default:
                        break;
                }
                return handled;
            }
        };

        /**
         * Discards text left from an earlier run, then creates a new thread and a handler bound to
         * its looper. The handler is reached through the wrapper, which finish locks.
         */
        public boolean start() {
            if (keycodeBuffer != null) {
                keycodeBuffer.delete(0, keycodeBuffer.length());
            }
            keycodeWatchThread = new HandlerThread("external keyboard watch");
            keycodeWatchThread.start();
            keycodeWatchThreadHandlerWrapper.handler = new Handler(keycodeWatchThread.getLooper(), keycodeWatchThreadHandlerCallback);
            return true;
        }

        /**
         * Removes the pending send and drops the handler before the thread quits, so any later
         * finish finds no handler and does nothing.
         */
        public boolean stop() {
            if (keycodeWatchThread != null) {
                if (keycodeWatchThreadHandlerWrapper.handler != null) {
                    keycodeWatchThreadHandlerWrapper.handler.removeMessages(MSGID_INCOMING_KEYCODE);
                    keycodeWatchThreadHandlerWrapper.handler = null;
                }
            }
            // quitSafely lets messages that are already due finish but discards delayed ones that
            // are still pending.
            keycodeWatchThread.quitSafely();
            keycodeWatchThread = null;
            return true;
        }

        public void append(int value) {
            Log.d("ContentValues", "append: " + value);
            keycodeBuffer.append(value);
            Log.d("ContentValues", "append1: " + value);
        }

        public void append(char value) {
            Log.d("ContentValues", "append: " + value);
            keycodeBuffer.append(value);
            Log.d("ContentValues", "append1: " + value);
        }

        public void delete() {
            // Nothing to delete on an empty buffer
            if (keycodeBuffer.length() > 0) {
                // Removes exactly the last character, so DEL after "12" leaves "1".
                keycodeBuffer.delete(keycodeBuffer.length() - 1, keycodeBuffer.length());
            }
        }

        /**
         * Each ENTER restarts the 300 ms delay. Several ENTERs within that window produce one
         * send, and keys pressed during the window become part of the same value.
         */
        public void finish() {
            synchronized (keycodeWatchThreadHandlerWrapper) {
                Log.d("ContentValues", "finish: ");
                if (keycodeWatchThreadHandlerWrapper.handler != null) {
                    Log.d("ContentValues", "finish: " + keycodeWatchThreadHandlerWrapper);
                    keycodeWatchThreadHandlerWrapper.handler.removeMessages(MSGID_INCOMING_KEYCODE);
                    keycodeWatchThreadHandlerWrapper.handler.sendEmptyMessageDelayed(MSGID_INCOMING_KEYCODE, 300);
                }
            }
        }

        /**
         * Mutable holder whose monitor serializes finish. Its handler is null until start and
         * again after stop.
         */
        private class HandlerWrapper {
            public Handler handler = null;
        }
    }

    /**
     * Maps key-code names to the digits 0 to 9 for both the main and numpad keys, with 13 marking
     * either ENTER and 10 marking DEL. The map holds 23 entries and grows past its initial
     * capacity as needed.
     */
    private static final Map<String, Integer> KeyCodeMap = new HashMap<String, Integer>(12);

    static {
        KeyCodeMap.put("KEYCODE_1", 1);
        KeyCodeMap.put("KEYCODE_2", 2);
        KeyCodeMap.put("KEYCODE_3", 3);
        KeyCodeMap.put("KEYCODE_4", 4);
        KeyCodeMap.put("KEYCODE_5", 5);
        KeyCodeMap.put("KEYCODE_6", 6);
        KeyCodeMap.put("KEYCODE_7", 7);
        KeyCodeMap.put("KEYCODE_8", 8);
        KeyCodeMap.put("KEYCODE_9", 9);
        KeyCodeMap.put("KEYCODE_0", 0);
        KeyCodeMap.put("KEYCODE_ENTER", 13);
        KeyCodeMap.put("KEYCODE_NUMPAD_ENTER", 13);
        KeyCodeMap.put("KEYCODE_NUMPAD_1", 1);
        KeyCodeMap.put("KEYCODE_NUMPAD_2", 2);
        KeyCodeMap.put("KEYCODE_NUMPAD_3", 3);
        KeyCodeMap.put("KEYCODE_NUMPAD_4", 4);
        KeyCodeMap.put("KEYCODE_NUMPAD_5", 5);
        KeyCodeMap.put("KEYCODE_NUMPAD_6", 6);
        KeyCodeMap.put("KEYCODE_NUMPAD_7", 7);
        KeyCodeMap.put("KEYCODE_NUMPAD_8", 8);
        KeyCodeMap.put("KEYCODE_NUMPAD_9", 9);
        KeyCodeMap.put("KEYCODE_NUMPAD_0", 0);

        KeyCodeMap.put("KEYCODE_DEL", 10);
    }

    /**
     * Numpad operator keys, which are appended to the buffer as their characters.
     */
    private static final Map<String, Character> KeyCodeCharacterMap = new HashMap<String, Character>(12);

    static {
        KeyCodeCharacterMap.put("KEYCODE_NUMPAD_DIVIDE", '/');
        KeyCodeCharacterMap.put("KEYCODE_NUMPAD_MULTIPLY", '*');
        KeyCodeCharacterMap.put("KEYCODE_NUMPAD_SUBTRACT", '-');
        KeyCodeCharacterMap.put("KEYCODE_NUMPAD_ADD", '+');
        KeyCodeCharacterMap.put("KEYCODE_NUMPAD_DOT", '.');
    }

    private String keyboardValue;

    public interface onDiplayTypeValueListener {
        void onDisplay(String text);
    }

    /**
     * When this is null, the "you enterd" prompt is skipped even if prompts are allowed.
     */
    private onDiplayTypeValueListener displayEnterValueListener = null;
}
