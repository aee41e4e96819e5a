/*
 * Forwards barcodes from an external USB scanner to the remote servers. start builds a fresh
 * ExternalUsbBarcodeScannerMgr wired to the data and attach/detach listeners. stop unhooks both
 * listeners, stops the manager and drops it. Each data packet is split into a three-byte
 * identifier and the barcode, which may be given a type prefix, is stored in barcodeData and is
 * sent through citFunction. In TCP client mode the connection status is read back through
 * NquireFileOpr, and a failure schedules a single resend after reconnectTimeout.
 */
package com.elmeno.nquire350main.device;

import android.content.Context;
import android.support.annotation.NonNull;
import android.util.Log;
import android.widget.Toast;

import com.elmeno.nquire350main.CitRuntimeParams;
import com.elmeno.nquire350main.ICitFunction;
import com.elmeno.nquire350main.utils.NqBarcodeIdHelper;
import com.elmeno.nquire350main.utils.NquireFileOpr;
import com.elmeno.nquire350main.utils.NquireLog;

import java.util.Timer;
import java.util.TimerTask;

public class CitExternalBarcodeScanner {

    private Context mContext;

    private ICitFunction citFunction;

    private CitRuntimeParams citRuntimeParams;

    /**
     * Holds the latest barcode sent. The delayed resend reads this field when it fires, so a scan
     * arriving in between replaces what is resent.
     */
    private String barcodeData;

    /**
     * Null before start and after stop. Because stop checks for null, calling stop twice or
     * without a start does nothing.
     */
    private ExternalUsbBarcodeScannerMgr externalUsbBarcodeScannerMgr = null;

    /**
     * When this is null, no callback fires and a TCP send failure is not retried.
     */
    private OnSendBarcodeRemoteMsgListener onSendBarcodeRemoteMsgListener = null;


    public CitExternalBarcodeScanner(@NonNull Context context, @NonNull ICitFunction citFunction, @NonNull CitRuntimeParams citRuntimeParams) {
        this.mContext = context;
        this.citFunction = citFunction;
        this.citRuntimeParams = citRuntimeParams;
    }

    /**
     * Always returns true. Both listeners are attached before the manager is started.
     */
    public boolean start() {
        externalUsbBarcodeScannerMgr = new ExternalUsbBarcodeScannerMgr(mContext, onRecvExternalBarcodeScannerData);
        externalUsbBarcodeScannerMgr.setOnScannerAttachDetachListener(onExternalScannerAttachDetachListener);
        externalUsbBarcodeScannerMgr.start();
        return true;
    }

    public boolean stop() {
        if (externalUsbBarcodeScannerMgr != null) {
            externalUsbBarcodeScannerMgr.setOnRecvDataListener(null);
            externalUsbBarcodeScannerMgr.setOnScannerAttachDetachListener(null);
            externalUsbBarcodeScannerMgr.stop();
            externalUsbBarcodeScannerMgr = null;
        }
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
     * Only logs and shows a short toast on each attach or detach; no scanning state changes.
     */
    private ExternalUsbBarcodeScannerMgr.OnScannerAttachDetachListener onExternalScannerAttachDetachListener = new ExternalUsbBarcodeScannerMgr.OnScannerAttachDetachListener() {
        @Override
        public void onAttach() {
            NquireLog.i("External usb barcode scanner attached.");
            Toast.makeText(mContext.getApplicationContext(), "External scanner attached", Toast.LENGTH_SHORT).show();

        }

        @Override
        public void onDetach() {
            NquireLog.i("External usb barcode scanner detached.");
            Toast.makeText(mContext.getApplicationContext(), "External scanner detached", Toast.LENGTH_SHORT).show();
        }
    };

    private ExternalUsbBarcodeScannerMgr.OnRecvDataListener onRecvExternalBarcodeScannerData = new ExternalUsbBarcodeScannerMgr.OnRecvDataListener() {

        // Length of the identifier that comes before the barcode in each packet.
        private static final int AIMID_LEN = 3;

        @Override
        public void onRecvData(byte[] data) {
            if (citFunction.getCitWorkStatus() == ICitFunction.NquireWorkStatus.IDLE || citFunction.getCitWorkStatus() == ICitFunction.NquireWorkStatus.KEYBOARD) {
                // A null packet, or one of three bytes or fewer, carries no barcode and is
                // dropped. For a 10-byte packet, bytes 0 to 2 become aimid and bytes 3 to 9 become
                // a 7-byte barcode.
                if (null != data && data.length > AIMID_LEN) {

                    // Both strings are decoded with the platform default charset.
                    String aimid = new String(data, 0, AIMID_LEN);
                    String barcode = new String(data, AIMID_LEN, data.length - AIMID_LEN);
                    NquireLog.v("Barcode scanned, from external scanner. Code: " + barcode);

                    String barcodeToRemote = barcode;
                    if (citRuntimeParams.isNqBarcodeIdEnable) {
                        int elmenoU3Id = NqBarcodeIdHelper.getElmenoU3Id(aimid);
                        // The prefix is added only for a positive id from NqBarcodeIdHelper. A
                        // zero or negative id leaves the barcode without a prefix, whereas the
                        // built-in scanner passes -1 straight to getNqBarcodeTypePrefix.
                        if (elmenoU3Id > 0) {
                            String typePrefix = citRuntimeParams.getNqBarcodeTypePrefix(elmenoU3Id);
                            barcodeToRemote = typePrefix + barcodeToRemote;
                        }
                    }
                    barcodeData = barcodeToRemote;
                    citFunction.sendMsg2RemoteServers(barcodeToRemote);

                    {
                        // Unlike the built-in scanner, there is no pause before the status is
                        // read. The status is therefore whatever NquireFileOpr holds right after
                        // sendMsg2RemoteServers returns.
                        if ("TCP client".equals(citRuntimeParams.mode)) {
                            Log.d("ExternalBarcodeScanner", "onReceive: ");
                            NquireFileOpr nquireFileOpr = NquireFileOpr.getInstance();
                            String result = nquireFileOpr.load();
                            Log.d("ExternalBarcodeScanner", "" + result);
                            // The comparison ignores case, and any other status text counts as
                            // success.
                            if (result.equalsIgnoreCase("tcp client connect fail"))//TCP连接失败
                            {
                                if (null!=onSendBarcodeRemoteMsgListener){
                                    onSendBarcodeRemoteMsgListener.onSendFailed();
                                    final Timer timer = new Timer();
                                    // Runs once on the timer thread. It resends barcodeData as it
                                    // is at that moment, calls onSend without checking the
                                    // outcome, and cancels the timer to end its thread.
                                    TimerTask task = new TimerTask() {
                                        @Override
                                        public void run() {
                                            citFunction.sendMsg2RemoteServers(barcodeData);
                                            onSendBarcodeRemoteMsgListener.onSend();
                                            timer.cancel();
                                        }
                                    };
                                    // Each failure gets its own Timer, so repeated failures
                                    // schedule separate resends.
                                    timer.schedule(task, citRuntimeParams.reconnectTimeout);
                                }
                            } else if (null != onSendBarcodeRemoteMsgListener) {
                                onSendBarcodeRemoteMsgListener.onSend();
                            }
                        } else if (null != onSendBarcodeRemoteMsgListener) {
                            onSendBarcodeRemoteMsgListener.onSend();
                        }

                    }

                }

            }
        }
    };
}
