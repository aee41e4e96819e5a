/*
 * Runs the device's customer screen. It binds to CitService twice: the AIDL binding loads every
 * settings section into one shared CitRuntimeParams and then starts the network threads and
 * inputs, and the local binding delivers later settings changes. Inputs report each sent read,
 * which arms an error timer. Server display blocks arrive on network threads, are posted to the
 * main-thread handler, cancel that timer and draw the text layer. Three layers take turns on
 * screen, and delayed runnables on one handler bring the idle layer back.
 */
package com.elmeno.nquire350main;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elmeno.nquire350main.cmdcallback.RemoteTimeoutEvent;
import com.elmeno.nquire350main.device.CitBarcodeScanner;
import com.elmeno.nquire350main.device.CitExternalBarcodeScanner;
import com.elmeno.nquire350main.device.CitExternalKeyBoard;
import com.elmeno.nquire350main.device.CitGpio;
import com.elmeno.nquire350main.device.CitRfid;
import com.elmeno.nquire350main.net.CmdBlock;
import com.elmeno.nquire350main.net.NqMainSvcCommThread;
import com.elmeno.nquire350main.net.OnNquireMainServiceEventListener;
import com.elmeno.nquire350main.net.RemoteCmdThread;
import com.elmeno.nquire350main.net.RemoteCmdThreadMgr;
import com.elmeno.nquire350main.utils.CommonConst;
import com.elmeno.nquire350main.utils.NquireLog;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The screen and the start of the app: it loads the settings from CitService, starts the
 * connection to the remote server and every input, executes what the server sends and draws the
 * idle, error and text layers.
 */
public class CitActivity extends Activity implements ICitFunction, OnNquireMainServiceEventListener, RemoteCmdThread.OnRecvRemoteCmdListener {
    private final String LOG_TAG = getClass().getSimpleName();

    /**
     * These values equal an alignment command's ASCII digit minus '0', so '1' centers and '2'
     * right-aligns; addText gives any other value no rule, which places the text on the left.
     */
    private static final byte ALIGN_LEFT = 0;
    private static final byte ALIGN_CENTER = 1;
    private static final byte ALIGN_RIGHT = 2;

    /**
     * Volatile so a write on the main thread is seen by reads of getCitWorkStatus on other
     * threads.
     */
    private volatile NquireWorkStatus citWorkStatus = NquireWorkStatus.UNINIT;
    /**
     * Created in onCreate and filled in loadRuntimeParams. The same instance goes to every input
     * object and RemoteCmdThreadMgr, so a section update here reaches all of them.
     */
    private CitRuntimeParams citRuntimeParams;
    /**
     * Every delayed screen change and timeout reply is posted here, which lets onDestroy cancel
     * them all with one call.
     */
    private Handler citMainThreadHandler;

    /**
     * Null before the AIDL binding connects and after it drops.
     */
    private ICitService citService = null;
    /**
     * Used only to register this activity for settings events and to unregister it in onDestroy.
     */
    private CitService.CitServiceBinder citServiceBinder = null;

    /**
     * The send methods copy this into a local, so the null check and the send use one manager even
     * if restartRemoteCmdConnection replaces it between them.
     */
    private volatile RemoteCmdThreadMgr remoteCmdThreadMgr = null;
    /**
     * Each device field stays null until startCit, so onDestroy works whether or not the service
     * ever connected.
     */
    private NqMainSvcCommThread nqMainSvcCommThread = null;
    private CitBarcodeScanner citBarcodeScanner = null;
    private CitExternalBarcodeScanner citExternalBarcodeScanner = null;
    private CitExternalKeyBoard citExternalKeyBoard = null;
    private CitRfid citRfid = null;
    private CitGpio citGpio = null;
    /**
     * Remembers that the activity is in front, so the RFID reader created later in startCit can be
     * resumed right away.
     */
    private boolean isResumed = false;

    /**
     * showIdle, showErrMsg and showTxtLayer each make one of these three layers visible and hide
     * the other two.
     */
    private RelativeLayout idleLayer;
    private RelativeLayout errLayer;
    private RelativeLayout txtLayer;

    // Text layer state, kept between the commands of the server's display blocks.
    private int cursorX = 0;
    /**
     * clrTxtLayer resets it to 0, and each drawn text line in a display block moves it down by
     * that line's font size.
     */
    private int cursorY = 0;
    private byte txtAlign = ALIGN_LEFT;
    private CitRuntimeParams.FontKey txtFontKey = CitRuntimeParams.FontKey.KEY_FONT_SMALL;

    /**
     * Each post of this runnable is preceded by a removeCallbacks, so at most one return to idle
     * is pending.
     */
    private final Runnable showIdleRunnable = new Runnable() {
        @Override
        public void run() {
            showIdle();
        }
    };

    // A read was sent and no display block came back in time.
    private final Runnable showErrRunnable = new Runnable() {
        @Override
        public void run() {
            showErrMsg();
            // The error screen times out as well: with an idleMsgTimeout of 3000 the idle layer
            // returns 3 s later.
            citMainThreadHandler.postDelayed(showIdleRunnable, citRuntimeParams.idleMsgTimeout);
        }
    };

    private final Runnable timeoutEventShowRunnable = new Runnable() {
        @Override
        public void run() {
            // The event is read from the params when the runnable runs, so only the newest event
            // from postRemoteTimeoutEvent is shown.
            RemoteTimeoutEvent event = citRuntimeParams.remoteTimeoutEvent;
            // Null once the reply runnable has consumed the event.
            if (event == null) {
                return;
            }
            if (event.getShowType() == RemoteTimeoutEvent.ShowType.SHOW_IDLE) {
                showIdle();
            } else {
                showErrMsg();
            }
        }
    };

    private final Runnable timeoutEventReplyRunnable = new Runnable() {
        @Override
        public void run() {
            RemoteTimeoutEvent event = citRuntimeParams.remoteTimeoutEvent;
            // The event is cleared before the reply, so it is answered once and a late show run
            // finds nothing.
            citRuntimeParams.remoteTimeoutEvent = null;
            if (event != null) {
                // The event text goes through the same formatting as scanned data before it is
                // sent back to the server that posted it.
                event.getRemote().reply(citRuntimeParams.formatMsgForRemoteServer(event.getEvent()));
            }
        }
    };

    private final BroadcastReceiver programModeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            NquireLog.i(LOG_TAG, "into program mode");
            // Only the status changes here. Nothing in this file sets it back except showIdle,
            // which sets IDLE, so program mode lasts until the next idle screen.
            citWorkStatus = NquireWorkStatus.PROGRAMMING;
        }
    };

    private final ServiceConnection citServiceConn = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            citService = ICitService.Stub.asInterface(service);
            // The params must be loaded before startCit, because every input receives them and
            // showIdle draws from them.
            loadRuntimeParams();
            startCit();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Inputs that are already running keep going; only the settings reloads below use
            // citService.
            citService = null;
        }
    };

    private final ServiceConnection citServiceBinderConn = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            citServiceBinder = (CitService.CitServiceBinder) service;
            // The cast holds only if the service returns its local binder object for this action.
            citServiceBinder.setOnNquireMainServiceEventListener(CitActivity.this);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            citServiceBinder = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cit);
        idleLayer = (RelativeLayout) findViewById(R.id.idle_layer);
        errLayer = (RelativeLayout) findViewById(R.id.err_layer);
        txtLayer = (RelativeLayout) findViewById(R.id.txt_layer);

        // Starts UNINIT; the status becomes IDLE only when startCit reaches showIdle after the
        // service connects.
        citWorkStatus = NquireWorkStatus.UNINIT;
        citRuntimeParams = new CitRuntimeParams();
        citMainThreadHandler = new Handler(Looper.getMainLooper());

        // Registered before the bindings, and unregistered in onDestroy.
        registerReceiver(programModeReceiver, new IntentFilter(CommonConst.BROADCAST_ACTION_INTO_PROGRAM_MODE));
        // The two actions must yield different binders: the first connection treats its binder as
        // the AIDL interface, and the second casts it to CitServiceBinder.
        bindService(new Intent(this, CitService.class).setAction(getString(R.string.action_aidl_NQUIRE_CIT)),
                citServiceConn, Context.BIND_AUTO_CREATE);
        bindService(new Intent(this, CitService.class).setAction(getString(R.string.action_binder_NQUIRE_CIT)),
                citServiceBinderConn, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        isResumed = true;
        // Null until the service connects; startCit checks isResumed for that case.
        if (citRfid != null) {
            citRfid.resume();
        }
    }

    @Override
    protected void onPause() {
        isResumed = false;
        if (citRfid != null) {
            citRfid.pause();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Removing every pending runnable first means no delayed show or reply touches the views
        // after destroy.
        citMainThreadHandler.removeCallbacksAndMessages(null);
        if (citGpio != null) {
            citGpio.stop();
        }
        if (citRfid != null) {
            citRfid.stop();
        }
        if (citExternalKeyBoard != null) {
            citExternalKeyBoard.stop();
        }
        if (citExternalBarcodeScanner != null) {
            citExternalBarcodeScanner.stop();
        }
        if (citBarcodeScanner != null) {
            citBarcodeScanner.stop();
        }
        if (remoteCmdThreadMgr != null) {
            remoteCmdThreadMgr.stopAllThreads();
        }
        if (nqMainSvcCommThread != null) {
            nqMainSvcCommThread.stopThread();
        }
        if (citServiceBinder != null) {
            // Unregistering keeps the service from calling back into the destroyed activity.
            citServiceBinder.setOnNquireMainServiceEventListener(null);
        }
        unregisterReceiver(programModeReceiver);
        unbindService(citServiceConn);
        unbindService(citServiceBinderConn);
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (citExternalKeyBoard != null) {
            // Each key reaches the keyboard as its KeyEvent name, such as "KEYCODE_4". The event
            // still goes to super, so default key handling stays.
            citExternalKeyBoard.recv(KeyEvent.keyCodeToString(keyCode));
        }
        return super.onKeyDown(keyCode, event);
    }

    private void loadRuntimeParams() {
        try {
            // A single try covers every section, so the first remote or JSON failure leaves this
            // and all later sections at their previous values.
            citRuntimeParams.updateIdleMsgRuntime(new JSONObject(citService.getIdleMsg()));
            citRuntimeParams.updateErrMsgRuntime(new JSONObject(citService.getErrMsg()));
            citRuntimeParams.updateNquireProtocolRuntime(new JSONObject(citService.getProtocolParam()));
            citRuntimeParams.updateGpioRuntime(new JSONObject(citService.getGpioParam()));
            citRuntimeParams.updateMsgMiscRuntime(new JSONObject(citService.getMsgMisc()));
            citRuntimeParams.updateFontRuntime(new JSONObject(citService.getFont()));
            citRuntimeParams.updateTouchRuntime(new JSONObject(citService.getTouchParam()));
            citRuntimeParams.updateRfidRuntime(new JSONObject(citService.getRfidParam()));
            // The last three values arrive as plain values, not JSON.
            citRuntimeParams.updateDisplayBrightness(citService.getDisplayBrightness());
            citRuntimeParams.updateNqBarcodeIdEnableRuntime(citService.isNqBarcodeIdEnable());
            citRuntimeParams.updateNqBarcodeTypePrefix(citService.getAllBarcodeTypePrefix());
        } catch (RemoteException | JSONException e) {
            e.printStackTrace();
        }
    }

    private void startCit() {
        // The main-service thread and the remote command threads start before the inputs, because
        // inputs send through them as soon as they start.
        nqMainSvcCommThread = new NqMainSvcCommThread();
        nqMainSvcCommThread.start();

        remoteCmdThreadMgr = new RemoteCmdThreadMgr(citRuntimeParams, this);
        remoteCmdThreadMgr.startAllThreads();

        citBarcodeScanner = new CitBarcodeScanner(this, this, citRuntimeParams);
        // Each input reports the same way: a sent read arms the error timer, and a failed send
        // shows the error at once.
        citBarcodeScanner.setOnSendBarcodeRemoteMsgListener(new CitBarcodeScanner.OnSendBarcodeRemoteMsgListener() {
            @Override
            public void onSend() {
                onReadSent();
            }

            @Override
            public void onSendFailed() {
                onReadSendFailed();
            }
        });
        citBarcodeScanner.start();

        citExternalBarcodeScanner = new CitExternalBarcodeScanner(this, this, citRuntimeParams);
        citExternalBarcodeScanner.setOnSendBarcodeRemoteMsgListener(new CitExternalBarcodeScanner.OnSendBarcodeRemoteMsgListener() {
            @Override
            public void onSend() {
                onReadSent();
            }

            @Override
            public void onSendFailed() {
                onReadSendFailed();
            }
        });
        citExternalBarcodeScanner.start();

        citExternalKeyBoard = new CitExternalKeyBoard(this, this, citRuntimeParams);
        citExternalKeyBoard.setOnKeyBoardSendDataListener(new CitExternalKeyBoard.onKeyBoardSendDataListener() {
            @Override
            public void onSend() {
                onReadSent();
            }

            @Override
            public void onSendFailed() {
                onReadSendFailed();
            }
        }, new CitExternalKeyBoard.onDiplayTypeValueListener() {
            @Override
            public void onDisplay(final String text) {
                // This callback may come from a non-UI thread, so the prompt is posted to the UI
                // thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showPrompt(text);
                    }
                });
            }
        });
        citExternalKeyBoard.start();

        // FLAG_ACTIVITY_SINGLE_TOP delivers the intent to the running instance when it is on top
        // instead of creating another one.
        PendingIntent nfcPendingIntent = PendingIntent.getActivity(this, 0,
                new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);
        citRfid = new CitRfid(this, this, citRuntimeParams, nfcPendingIntent);
        citRfid.setNewTagOperationListener(new CitRfid.NewTagOperationListener() {
            @Override
            public void onNewTagRemoteMsgSend() {
                onReadSent();
            }

            @Override
            public void onSectorAccessDenied() {
                // Both RFID failures show a text from the settings on the text layer, and the idle
                // screen returns after idleMsgTimeout.
                showPrompt(citRuntimeParams.getRfidAccessViolation());
            }

            @Override
            public void onTagLost() {
                showPrompt(citRuntimeParams.getRfidIncompleteScan());
            }
        });
        citRfid.start();
        // The activity may already be resumed when the service connects; in that case onResume ran
        // before citRfid existed.
        if (isResumed) {
            citRfid.resume();
        }

        citGpio = new CitGpio(this, this, citRuntimeParams);
        citGpio.start();
        // Also called from OnGpioParamUpdated, so changed GPIO settings take effect.
        citGpio.chkGpioReport();

        // The backlight is set from the loaded brightness before the first idle screen is drawn.
        enableLcdBacklight(true);
        showIdle();
    }

    private void restartRemoteCmdConnection() {
        // The old threads are stopped before the new manager starts, so the server port is free
        // for the new one.
        if (remoteCmdThreadMgr != null) {
            remoteCmdThreadMgr.stopAllThreads();
        }
        remoteCmdThreadMgr = new RemoteCmdThreadMgr(citRuntimeParams, this);
        remoteCmdThreadMgr.startAllThreads();
    }

    // A read went to the server: the error message shows unless a display block answers in time.
    private void onReadSent() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The pending timer is removed before the new post, so the timer restarts with
                // each read. With errMsgTimeout 3000, reads at 0 s and 1 s show the error at 4 s
                // unless a display block arrives first.
                citMainThreadHandler.removeCallbacks(showErrRunnable);
                citMainThreadHandler.postDelayed(showErrRunnable, citRuntimeParams.errMsgTimeout);
            }
        });
    }

    // The TCP client could not send the read; it is sent again later.
    private void onReadSendFailed() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                citMainThreadHandler.removeCallbacks(showErrRunnable);
                // Running it here shows the error now and schedules idle after idleMsgTimeout,
                // just as when the timer expires.
                showErrRunnable.run();
            }
        });
    }

    // ICitFunction

    @Override
    public Context getAppContext() {
        return getApplicationContext();
    }

    @Override
    public void sendMsg2RemoteServers(String msg) {
        RemoteCmdThreadMgr mgr = remoteCmdThreadMgr;
        if (mgr != null) {
            // formatMsgForRemoteServer applies the message settings before the result is handed to
            // sendMsg2AllRemoteServers; nothing is sent before startCit.
            mgr.sendMsg2AllRemoteServers(citRuntimeParams.formatMsgForRemoteServer(msg));
        }
    }

    @Override
    public void sendMsg2RemoteServers(byte[] data) {
        RemoteCmdThreadMgr mgr = remoteCmdThreadMgr;
        if (mgr != null) {
            // Binary reads such as card numbers take this overload, so they are formatted without
            // first becoming a String.
            mgr.sendMsg2AllRemoteServers(citRuntimeParams.formatMsgForRemoteServer(data));
        }
    }

    @Override
    public boolean showIdle() {
        // Both timers are cancelled, so an error timer from an earlier read cannot cover the idle
        // screen.
        citMainThreadHandler.removeCallbacks(showIdleRunnable);
        citMainThreadHandler.removeCallbacks(showErrRunnable);
        // The layer is redrawn each time, so changed idle settings show on the next idle.
        drawIdleLayer();
        idleLayer.setVisibility(View.VISIBLE);
        errLayer.setVisibility(View.GONE);
        txtLayer.setVisibility(View.GONE);
        // Setting IDLE here also ends PROGRAMMING and KEYBOARD.
        citWorkStatus = NquireWorkStatus.IDLE;
        return true;
    }

    @Override
    public boolean clrTxtLayer() {
        // The views and the cursor, alignment and font state are all reset, so the next text
        // starts at the top left in the small font and left-aligned.
        txtLayer.removeAllViews();
        cursorX = 0;
        cursorY = 0;
        txtAlign = ALIGN_LEFT;
        txtFontKey = CitRuntimeParams.FontKey.KEY_FONT_SMALL;
        return true;
    }

    @Override
    public boolean enableLcdBacklight(boolean enable) {
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        // Brightness is a percentage: 40 gives 0.4. Disabling gives 0.0.
        lp.screenBrightness = enable ? citRuntimeParams.displayBrightness / 100.0f : 0.0f;
        getWindow().setAttributes(lp);
        return true;
    }

    @Override
    public ICitRfidFunction getCitRfidFunction() {
        // Null until startCit runs.
        return citRfid;
    }

    @Override
    public boolean postRemoteTimeoutEvent(RemoteTimeoutEvent event) {
        // A pending return to idle is cancelled too, so a text layer's timeout does not override
        // the event's show.
        citMainThreadHandler.removeCallbacks(showIdleRunnable);
        citMainThreadHandler.removeCallbacks(timeoutEventShowRunnable);
        citMainThreadHandler.removeCallbacks(timeoutEventReplyRunnable);
        citRuntimeParams.remoteTimeoutEvent = event;
        // Example: delay 1000 and timeout 2000 show the event's screen at 1 s and send the reply
        // at 3 s.
        citMainThreadHandler.postDelayed(timeoutEventShowRunnable, event.getDelay());
        citMainThreadHandler.postDelayed(timeoutEventReplyRunnable, event.getDelay() + event.getTimeout());
        return true;
    }

    @Override
    public NquireWorkStatus getCitWorkStatus() {
        return citWorkStatus;
    }

    @Override
    public void sendReqToMainSvc(JSONObject req, NqMainSvcCommThread.OnRecvReplyListener onRecvReplyListener) {
        // Requests made before startCit are dropped, and the listener is never called.
        if (nqMainSvcCommThread != null) {
            nqMainSvcCommThread.sendToMainSvc(req, onRecvReplyListener);
        }
    }

    // OnRecvRemoteCmdListener, called on the network threads

    @Override
    public void onRecvRemoteCitCmd(final RemoteCmdThread.ICitCmdCallback cmdCallback, final byte[] citCmd, final RemoteCmdThreadMgr.RemoteCmdSrc remoteCmdSrc) {
        // Commands run on the main thread, which alone touches the views and the text state. The
        // network thread does not wait for the command to run.
        citMainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                cmdCallback.callback(CitActivity.this, citRuntimeParams, citCmd, remoteCmdSrc);
            }
        });
    }

    @Override
    public void onRecvRemoteDisplayCmd(final CmdBlock uiCmdBlock) {
        citMainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                showDisplayBlock(uiCmdBlock);
            }
        });
    }

    // OnNquireMainServiceEventListener, called on the main thread. The service passes only the
    // keys that changed; the runtime params take whole sections, so each is read back whole.

    @Override
    public void OnProtocolParamUpdated(JSONObject runtimeParams) {
        try {
            // The event's argument is not used; the whole section is read back from the service.
            citRuntimeParams.updateNquireProtocolRuntime(new JSONObject(citService.getProtocolParam()));
        } catch (RemoteException | JSONException e) {
            e.printStackTrace();
        }
        // Restarting is needed because the running threads were started with the old mode and
        // port.
        restartRemoteCmdConnection();
    }

    @Override
    public void onBarcodeTypePrefixUpdated() {
        try {
            citRuntimeParams.updateNqBarcodeTypePrefix(citService.getAllBarcodeTypePrefix());
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void OnDisplayBrightnessUpdated(int intentExtraInt) {
        // The new value is applied at once through the backlight.
        citRuntimeParams.updateDisplayBrightness(intentExtraInt);
        enableLcdBacklight(true);
    }

    @Override
    public void OnErrMsgUpdated(JSONObject runtimeParams) {
        try {
            citRuntimeParams.updateErrMsgRuntime(new JSONObject(citService.getErrMsg()));
        } catch (RemoteException | JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void OnMsgMiscUpdated(JSONObject runtimeParams) {
        try {
            citRuntimeParams.updateMsgMiscRuntime(new JSONObject(citService.getMsgMisc()));
        } catch (RemoteException | JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void OnFontUpdate(JSONObject runtimeParams) {
        try {
            citRuntimeParams.updateFontRuntime(new JSONObject(citService.getFont()));
        } catch (RemoteException | JSONException e) {
            e.printStackTrace();
        }
        // Only the idle layer is redrawn now; the error and text layers pick up new sizes the next
        // time they are drawn.
        drawIdleLayer();
    }

    @Override
    public void OnIdleMsgUpdated(JSONObject runtimeParams) {
        try {
            citRuntimeParams.updateIdleMsgRuntime(new JSONObject(citService.getIdleMsg()));
        } catch (RemoteException | JSONException e) {
            e.printStackTrace();
        }
        // The idle layer is redrawn even if it is hidden, so it is current when it next shows.
        drawIdleLayer();
    }

    @Override
    public void OnPrint(String textLine1, int intentExtraInt1, byte intentExtraByte1, int intentExtraInt2) {
        // Printing counts as the server's answer, so the pending error is cancelled.
        citMainThreadHandler.removeCallbacks(showErrRunnable);
        clrTxtLayer();
        txtAlign = intentExtraByte1;
        // Because clrTxtLayer just reset the font, a size of 0 or less means the small font. A
        // duration of 0 or less means idleMsgTimeout.
        addText(textLine1, intentExtraInt1 > 0 ? intentExtraInt1 : citRuntimeParams.fontMap.get(txtFontKey));
        showTxtLayer(intentExtraInt2 > 0 ? intentExtraInt2 : citRuntimeParams.idleMsgTimeout);
    }

    @Override
    public void OnGpioParamUpdated(JSONObject runtimeParams) {
        try {
            citRuntimeParams.updateGpioRuntime(new JSONObject(citService.getGpioParam()));
        } catch (RemoteException | JSONException e) {
            e.printStackTrace();
        }
        if (citGpio != null) {
            // Guarded because the event can arrive before startCit creates citGpio.
            citGpio.chkGpioReport();
        }
    }

    @Override
    public void OnRestartRemoteCmdConnection() {
        restartRemoteCmdConnection();
    }

    @Override
    public void onTouchParamUpdated(JSONObject runtimeParams) {
        try {
            citRuntimeParams.updateTouchRuntime(new JSONObject(citService.getTouchParam()));
        } catch (RemoteException | JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onEnableNqBarcodeId(boolean intentExtraBoolean) {
        citRuntimeParams.updateNqBarcodeIdEnableRuntime(intentExtraBoolean);
    }

    @Override
    public void onRfidParamUpdated(JSONObject runtimeParams) {
        try {
            citRuntimeParams.updateRfidRuntime(new JSONObject(citService.getRfidParam()));
        } catch (RemoteException | JSONException e) {
            e.printStackTrace();
        }
    }

    // Drawing

    private void drawIdleLayer() {
        // The layer is rebuilt from scratch. A picture that cannot be read or decoded is skipped
        // without a message.
        idleLayer.removeAllViews();
        addMsgTexts(idleLayer, citRuntimeParams.idleMsgTxtParamList);
        if (citRuntimeParams.isIdlePictureEnable()) {
            File picture = new File(citRuntimeParams.getIdlePicturePath());
            Bitmap bitmap = picture.canRead() ? BitmapFactory.decodeFile(picture.getPath()) : null;
            if (bitmap != null) {
                addPicture(idleLayer, bitmap, citRuntimeParams.getIdlePicX(), citRuntimeParams.getIdlePicY());
            }
        }
    }

    private void showErrMsg() {
        errLayer.removeAllViews();
        addMsgTexts(errLayer, citRuntimeParams.errMsgTxtParamList);
        errLayer.setVisibility(View.VISIBLE);
        idleLayer.setVisibility(View.GONE);
        txtLayer.setVisibility(View.GONE);
    }

    private void addMsgTexts(RelativeLayout layer, List<CitRuntimeParams.MsgTxtParam> msgTxtParams) {
        for (CitRuntimeParams.MsgTxtParam param : msgTxtParams) {
            TextView textView = new TextView(this);
            textView.setText(param.txt);
            // Sizes are in pixels, looked up by each line's font key.
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, citRuntimeParams.fontMap.get(param.fontKey));
            layer.addView(textView, new RelativeLayout.LayoutParams(param.layoutParams));
        }
    }

    private void addPicture(RelativeLayout layer, Bitmap bitmap, int x, int y) {
        ImageView imageView = new ImageView(this);
        imageView.setImageBitmap(bitmap);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // The picture is placed by top-left margins in pixels.
        layoutParams.setMargins(x, y, 0, 0);
        layer.addView(imageView, layoutParams);
    }

    // The text layer is shown for a while, then the idle message returns.
    private void showTxtLayer(int idleDelay) {
        txtLayer.setVisibility(View.VISIBLE);
        idleLayer.setVisibility(View.GONE);
        errLayer.setVisibility(View.GONE);
        // Each text layer show replaces any pending return to idle, so the newest display sets the
        // timeout.
        citMainThreadHandler.removeCallbacks(showIdleRunnable);
        citMainThreadHandler.postDelayed(showIdleRunnable, idleDelay);
    }

    private void showPrompt(String text) {
        // clrTxtLayer resets the font key, so a prompt is always drawn in the small font.
        clrTxtLayer();
        addText(text, citRuntimeParams.fontMap.get(txtFontKey));
        showTxtLayer(citRuntimeParams.idleMsgTimeout);
    }

    // A text at the cursor, with the current alignment.
    private void addText(String text, int size) {
        TextView textView = new TextView(this);
        textView.setText(text);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // cursorX is applied as a left margin in every alignment, so centered or right text with a
        // nonzero cursorX is not placed at the pure center or right edge.
        if (txtAlign == ALIGN_CENTER) {
            layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        } else if (txtAlign == ALIGN_RIGHT) {
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        }
        layoutParams.setMargins(cursorX, cursorY, 0, 0);
        txtLayer.addView(textView, layoutParams);
    }

    private String cmdText(byte[] cmd, int offset) {
        // An offset at or past the end gives "", which showDisplayBlock treats as no text.
        if (offset >= cmd.length) {
            return "";
        }
        try {
            return new String(cmd, offset, cmd.length - offset, citRuntimeParams.cmdCharset);
        } catch (UnsupportedEncodingException e) {
            // If the configured charset name is unsupported, the text is decoded with the platform
            // default charset.
            return new String(cmd, offset, cmd.length - offset);
        }
    }

    /**
     * Each command is 0x1b, its action byte, its argument bytes, then the text to show.
     */
    private void showDisplayBlock(CmdBlock uiCmdBlock) {
        // The block is the server's answer to the last read, so the error timer is cancelled.
        citMainThreadHandler.removeCallbacks(showErrRunnable);
        for (byte[] cmd : uiCmdBlock.cmds) {
            int textStart;
            // cmd[1] is read without a length check, so each command must hold at least its 0x1b
            // and action byte.
            switch (cmd[1]) {
                case RemoteCmdThread.REMOTE_CMD_CLEAR_1:
                case RemoteCmdThread.REMOTE_CMD_CLEAR_2:
                    clrTxtLayer();
                    // A clear may carry text, which is drawn right after the clear at the top
                    // left.
                    textStart = 2;
                    break;
                case RemoteCmdThread.REMOTE_CMD_SET_CURSOR_POS:
                    if (cmd.length < 4) {
                        continue;
                    }
                    // The arguments are ASCII digits in text units. Column '3' gives 3 ×
                    // CURSOR_CMD_X_UNIT. With a 24 px font, row '2' gives y = 48.
                    cursorX = (cmd[2] - '0') * CitRuntimeParams.CURSOR_CMD_X_UNIT;
                    cursorY = (cmd[3] - '0') * citRuntimeParams.fontMap.get(txtFontKey);
                    textStart = 4;
                    break;
                case RemoteCmdThread.REMOTE_CMD_SET_PIXEL_POS:
                    if (cmd.length < 4) {
                        continue;
                    }
                    // Pixel arguments are raw bytes, and & 0xff reads 0xC8 as 200 rather than -56.
                    cursorX = (cmd[2] & 0xff) * CitRuntimeParams.PIXEL_CMD_X_UNIT;
                    cursorY = (cmd[3] & 0xff) * CitRuntimeParams.PIXEL_CMD_Y_UNIT;
                    textStart = 4;
                    break;
                case RemoteCmdThread.REMOTE_CMD_SET_ALIGN_TXT:
                    if (cmd.length < 3) {
                        continue;
                    }
                    txtAlign = (byte) (cmd[2] - '0');
                    textStart = 3;
                    break;
                case RemoteCmdThread.REMOTE_CMD_SET_FONT_SIZE:
                    if (cmd.length < 3) {
                        continue;
                    }
                    // '1' selects the large font; any other byte selects the small one.
                    txtFontKey = cmd[2] == '1' ? CitRuntimeParams.FontKey.KEY_FONT_LARGE : CitRuntimeParams.FontKey.KEY_FONT_SMALL;
                    textStart = 3;
                    break;
                case RemoteCmdThread.REMOTE_CMD_SET_BTN:
                    if (cmd.length >= 5) {
                        // The button takes its key byte, a raw x and y byte, and a label from byte
                        // 5. The continue below skips the text step.
                        addTouchButton(cmd[2], (cmd[3] & 0xff) * CitRuntimeParams.PIXEL_CMD_X_UNIT,
                                (cmd[4] & 0xff) * CitRuntimeParams.PIXEL_CMD_Y_UNIT, cmdText(cmd, 5));
                    }
                    continue;
                case RemoteCmdThread.REMOTE_CMD_SET_PICTURE:
                    if (cmd.length >= 5) {
                        // The path runs from byte 4, and the length check requires at least one
                        // byte of it. A file that does not decode adds nothing.
                        Bitmap bitmap = BitmapFactory.decodeFile(cmdText(cmd, 4));
                        if (bitmap != null) {
                            addPicture(txtLayer, bitmap, (cmd[2] & 0xff) * CitRuntimeParams.PIXEL_CMD_X_UNIT,
                                    (cmd[3] & 0xff) * CitRuntimeParams.PIXEL_CMD_Y_UNIT);
                        }
                    }
                    continue;
                default:
                    // Unknown actions are skipped whole, including any text they carry.
                    continue;
            }
            String text = cmdText(cmd, textStart);
            if (!text.isEmpty()) {
                int size = citRuntimeParams.fontMap.get(txtFontKey);
                addText(text, size);
                // The cursor moves down one line of the current font, so text from the next
                // command lands below this one.
                cursorY += size;
            }
        }
        // The whole block is shown at once, and idle returns after idleMsgTimeout.
        showTxtLayer(citRuntimeParams.idleMsgTimeout);
    }

    private void addTouchButton(final byte key, int x, int y, String label) {
        Button button = new Button(this);
        // An empty label falls back to the key byte as a character.
        button.setText(label.isEmpty() ? String.valueOf((char) key) : label);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendMsg2RemoteServers(citRuntimeParams.keyEventPrefix + (char) key);
                // A touch switches to KEYBOARD and sends keyEventPrefix plus the key. Idle returns
                // after keyboardTimeout, replacing the text layer's timeout.
                citWorkStatus = NquireWorkStatus.KEYBOARD;
                citMainThreadHandler.removeCallbacks(showIdleRunnable);
                citMainThreadHandler.postDelayed(showIdleRunnable, citRuntimeParams.keyboardTimeout);
            }
        });
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                CitRuntimeParams.TOUCH_AREA_WIDTH, CitRuntimeParams.TOUCH_AREA_HIGHT);
        layoutParams.setMargins(x, y, 0, 0);
        txtLayer.addView(button, layoutParams);
    }
}
