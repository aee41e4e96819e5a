/*
 * Turns scan-result broadcasts from the built-in scanner into messages for the remote servers.
 * start sends a scanner configuration broadcast and registers the receiver, and stop unregisters
 * it, so stop must follow a start. Each accepted scan may be given a barcode type prefix, is
 * stored in barcode and is sent through citFunction. In TCP client mode the receiver then reads
 * the connection status back through NquireFileOpr, and on failure it schedules one resend after
 * reconnectTimeout. The listener gets onSendFailed before a resend and onSend after a successful
 * send or a resend.
 */
package com.elmeno.nquire350main.device;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.annotation.NonNull;

import com.elmeno.nquire350main.CitRuntimeParams;
import com.elmeno.nquire350main.ICitFunction;
import com.elmeno.nquire350main.utils.NquireFileOpr;
import com.elmeno.nquire350main.utils.NquireLog;

import java.util.Timer;
import java.util.TimerTask;

public class CitBarcodeScanner {

    private Context mContext;

    private CitRuntimeParams citRuntimeParams;

    private ICitFunction citFunction;

    /**
     * Optional. When it is null no callbacks fire, and in TCP client mode a failed send is not
     * retried, because the retry is scheduled only inside the non-null branch.
     */
    private OnSendBarcodeRemoteMsgListener onSendBarcodeRemoteMsgListener = null;

    private BroadcastReceiver barcodeScannerBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            NquireLog.d("barcodeScannerBroadcastReceiver");
            // Scans that arrive in any other work status are dropped without being sent.
            if (citFunction.getCitWorkStatus() == ICitFunction.NquireWorkStatus.IDLE
                    ||
                    citFunction.getCitWorkStatus() == ICitFunction.NquireWorkStatus.KEYBOARD
                    ) {
                String scanResult = intent.getStringExtra("SCAN_BARCODE1");
                NquireLog.d("scanResult_1=" + scanResult);
                String scanStatus = intent.getStringExtra("SCAN_STATE");

                // The do/while(false) lets each check break out to the end, which skips the send
                // entirely.
                do {
                    if (
                            (null == scanResult) ||
                                    (null == scanStatus) ||
                                    (scanResult.isEmpty()) ||
                                    (scanStatus.isEmpty())
                            ) break;
                    // Only a state of exactly "ok" counts as a successful scan; any other state is
                    // ignored, even when a barcode is present.
                    if (!"ok".equals(scanStatus)) break;

                    // Here: successful scan

                    NquireLog.v("Barcode scanned. Code: " + scanResult);

                    String barcodeToRemote = scanResult;
                    if (citRuntimeParams.isNqBarcodeIdEnable) {
                        // A missing type extra yields -1, which is passed to
                        // getNqBarcodeTypePrefix as it is; whatever prefix comes back is put
                        // directly in front of the raw barcode.
                        int elmenoU3Id = intent.getIntExtra("SCAN_BARCODE_TYPE", -1);
                        String typePrefix = citRuntimeParams.getNqBarcodeTypePrefix(elmenoU3Id);

                        barcodeToRemote = typePrefix + barcodeToRemote;
                    }
                    // Kept in a field so the delayed resend can reach it. A later scan overwrites
                    // it, so a resend that fires after another scan sends the newer barcode.
                    barcode = barcodeToRemote;
                    //发送数据给服务器
                    citFunction.sendMsg2RemoteServers(barcodeToRemote);
                    {
                    NquireLog.d("citRuntimeParams.mode=" + citRuntimeParams.mode);
                    if ("TCP client".equals(citRuntimeParams.mode)) {

                        // The status is read only after this 100 ms pause, which blocks the thread
                        // that delivers the broadcast.
                        try {
                            //线程休眠0.1秒
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        NquireFileOpr nquireFileOpr = NquireFileOpr.getInstance();//读取TCP连接状态
                        String result = nquireFileOpr.load();
                        NquireLog.d("CitBarcodeScanner",""+result);
                        // The loaded status text is compared case-insensitively with "tcp client
                        // connect fail"; any other text counts as success and leads to onSend.
                        if (result.equalsIgnoreCase("tcp client connect fail"))//TCP连接失败
                        {
                            if (null!=onSendBarcodeRemoteMsgListener){
                                onSendBarcodeRemoteMsgListener.onSendFailed();
                                // 定时器延时重发一次
                                final Timer timer = new Timer();
                                // The task runs once on the timer's own thread. It resends the
                                // stored barcode, reports onSend without checking the outcome,
                                // then cancels the timer so the timer's thread ends.
                                TimerTask task = new TimerTask() {
                                    @Override
                                    public void run() {
                                        citFunction.sendMsg2RemoteServers(barcode);
                                        onSendBarcodeRemoteMsgListener.onSend();
                                        timer.cancel();
                                    }
                                };
                                // Each failed scan creates its own Timer, so several failures in a
                                // row schedule several independent resends.
                                timer.schedule(task, citRuntimeParams.reconnectTimeout);
                            }
                        } else if (null != onSendBarcodeRemoteMsgListener) {
                            onSendBarcodeRemoteMsgListener.onSend();
                        }
                    }
                    else if (null != onSendBarcodeRemoteMsgListener){
                        onSendBarcodeRemoteMsgListener.onSend();
                    }

                }
                } while (false);

            }
        }
    };
private String barcode;

    public CitBarcodeScanner(@NonNull Context c, @NonNull ICitFunction citFunction, @NonNull CitRuntimeParams citRuntimeParams) {
        this.mContext = c;
        this.citFunction = citFunction;
        this.citRuntimeParams = citRuntimeParams;
    }

    /**
     * Always returns true. The same configuration extras are sent here and again inside
     * registerBarcodeScannerBroadcastReceiver.
     */
    public boolean start() {
        // Configure Scanner
        Intent intent = new Intent("ACTION_BAR_SCANCFG");
        intent.putExtra("EXTRA_SCAN_MODE", 3);
        intent.putExtra("EXTRA_SCAN_AUTOENT", 0);
        intent.putExtra("EXTRA_SCAN_NOTY_LED", 1);
        mContext.sendBroadcast(intent);
        // Register
        registerBarcodeScannerBroadcastReceiver();
        return true;
    }

    public boolean stop() {
        unregisterBarcodeScannerBroadcastReceiver();
        return true;
    }

    public void setOnSendBarcodeRemoteMsgListener(OnSendBarcodeRemoteMsgListener onSendBarcodeRemoteMsgListener) {
        this.onSendBarcodeRemoteMsgListener = onSendBarcodeRemoteMsgListener;
    }

    public interface OnSendBarcodeRemoteMsgListener {
        void onSend();
        void onSendFailed();
    }

    /**
     * Sends the same configuration broadcast as start, then listens for the
     * elmeno.action.SCANNER_RESULT action.
     */
    private void registerBarcodeScannerBroadcastReceiver() {
        // Configure Scanner
        Intent intent = new Intent("ACTION_BAR_SCANCFG");
        intent.putExtra("EXTRA_SCAN_MODE", 3);
        intent.putExtra("EXTRA_SCAN_AUTOENT", 0);
        intent.putExtra("EXTRA_SCAN_NOTY_LED", 1);
        mContext.sendBroadcast(intent);
        // Register
        mContext.registerReceiver(barcodeScannerBroadcastReceiver, new IntentFilter("elmeno.action.SCANNER_RESULT"));
    }

    /**
     * Android throws IllegalArgumentException when unregistering a receiver that is not
     * registered, so this must only run after a start.
     */
    private void unregisterBarcodeScannerBroadcastReceiver() {
        mContext.unregisterReceiver(barcodeScannerBroadcastReceiver);
    }

}
