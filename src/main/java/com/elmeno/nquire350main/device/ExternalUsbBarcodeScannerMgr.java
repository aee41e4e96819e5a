/*
 * Connects to a USB barcode scanner as a serial device and hands scanned bytes to a listener on
 * the main thread. start() begins a background watch thread, registers for USB broadcasts and
 * looks for an attached scanner. Once USB permission is granted, the port opens at 115200 8N1 and
 * incoming chunks are collected in a shared buffer. When no new chunk has arrived for 300 ms, the
 * watch thread empties the buffer and posts the bytes to the main thread. A detach broadcast for
 * the open device closes the port and notifies the attach/detach listener.
 */
package com.elmeno.nquire350main.device;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.felhr.usbserial.UsbSerialDevice;
import com.felhr.usbserial.UsbSerialInterface;
import com.elmeno.nquire350main.utils.NquireLog;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

/*
 * 处理外置USB Barcode的管理类
 */

public class ExternalUsbBarcodeScannerMgr {
    private final String LOG_TAG = getClass().getSimpleName();

    /**
     * The action string used for the permission PendingIntent; the receiver below matches the
     * reply broadcast against it.
     */
    private static final String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";
    private static final int BAUD_RATE = 115200;
    
    private Context mContext;
    private UsbManager usbManager;
    private UsbDevice device = null;
    private UsbDeviceConnection connection = null;
    private UsbSerialDevice serialPort = null;
    /**
     * True only after openExternalUsbBarcodeScanner succeeds; it gates both the attach-time search
     * and the detach handling.
     */
    private boolean serialPortConnected = false;
    private OnRecvDataListener onRecvDataListener = null;
    private OnScannerAttachDetachListener onScannerAttachDetachListener = null;

    /**
     * Listener callbacks for received data are posted through this handler, so they run on the
     * main looper rather than on the serial read thread or the watch thread.
     */
    private Handler citMainThreadHandler = null;

    public interface OnRecvDataListener {
        void onRecvData(byte[] data);
    }

    public interface OnScannerAttachDetachListener {
        void onAttach();

        void onDetach();
    }

    public ExternalUsbBarcodeScannerMgr(Context context, OnRecvDataListener scanListener) {
        mContext = context;
        usbManager = (UsbManager) mContext.getSystemService(Context.USB_SERVICE);
        citMainThreadHandler = new Handler(Looper.getMainLooper());
        onRecvDataListener = scanListener;
    }

    public void setOnRecvDataListener(OnRecvDataListener listener) {
        onRecvDataListener = listener;
    }

    public void setOnScannerAttachDetachListener(OnScannerAttachDetachListener listener) {
        this.onScannerAttachDetachListener = listener;
    }

    /**
     * The buffer thread starts first so that its handler exists before any serial data can arrive
     * through append.
     */
    public boolean start() {
        barcodeBufferMgr.start();
        registerUsbReceiver();
        findExternalUsbBarcodeScanner();
        return true;
    }

    /**
     * The receiver is unregistered before the port closes so that a late permission or attach
     * broadcast cannot reopen it. stop must follow start, because unregisterReceiver throws
     * IllegalArgumentException for a receiver that is not registered.
     */
    public boolean stop() {
        unregisterUsbReceiver();
        closeExternalUsbBarcodeScanner();
        barcodeBufferMgr.stop();
        return false;
    }

    /**
     * Only the first device with the matching vendor ID is taken. HashMap iteration order is
     * undefined, so with two matching units the one chosen is unspecified. If none match, device
     * is left as it was.
     */
    private void findExternalUsbBarcodeScanner() {
        HashMap<String, UsbDevice> usbDevices = usbManager.getDeviceList();
        if (!usbDevices.isEmpty()) {
            for (Map.Entry<String, UsbDevice> entry : usbDevices.entrySet()) {
                UsbDevice dev = entry.getValue();
                int deviceVendorId = dev.getVendorId();
                if (deviceVendorId == 0x1EAB) {
                    device = dev;
                    requestUserPermission();
                    break;
                }
            }
        }
    }

    /**
     * All three actions share one receiver, and their handling depends on serialPortConnected.
     */
    private void registerUsbReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_USB_PERMISSION);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        mContext.registerReceiver(usbReceiver , filter);
    }

    private void unregisterUsbReceiver() {
        mContext.unregisterReceiver(usbReceiver);
    }

    private final BroadcastReceiver usbReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            // The permission reply is the only path that opens the port. A denied request does
            // nothing until the next attach broadcast triggers a new search.
            if (intent.getAction().equals(ACTION_USB_PERMISSION)) {
                boolean granted = intent.getExtras().getBoolean(UsbManager.EXTRA_PERMISSION_GRANTED);
                if (granted) {
                    boolean success = openExternalUsbBarcodeScanner();
                    if (success) {
                        if (onScannerAttachDetachListener != null) onScannerAttachDetachListener.onAttach();
                    }
                }
            } else if (intent.getAction().equals(UsbManager.ACTION_USB_DEVICE_ATTACHED)) {
                // While a scanner is open, further attach broadcasts are ignored.
                if (!serialPortConnected) {
                    findExternalUsbBarcodeScanner();
                }
            } else if (intent.getAction().equals(UsbManager.ACTION_USB_DEVICE_DETACHED)) {
                // Usb device was disconnected
                if (serialPortConnected) {
                    UsbDevice detachedDev = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    // Devices are matched by device name, so a second identical unit detaching
                    // leaves the active port open.
                    if (detachedDev != null && detachedDev.getDeviceName().equals(device.getDeviceName())) {
                        closeExternalUsbBarcodeScanner();
                        if (onScannerAttachDetachListener != null) onScannerAttachDetachListener.onDetach();
                    }
                }
            }
        }
    };

    private void requestUserPermission() {
        // The grant or denial comes back asynchronously as an ACTION_USB_PERMISSION broadcast
        // carrying EXTRA_PERMISSION_GRANTED.
        PendingIntent mPendingIntent = PendingIntent.getBroadcast(mContext, 0, new Intent(ACTION_USB_PERMISSION), 0);
        usbManager.requestPermission(device, mPendingIntent);
    }

    /**
     * Opens the device chosen by findExternalUsbBarcodeScanner. If openDevice or the serial open
     * fails, any connection obtained is closed, and false keeps onAttach from firing.
     */
    private boolean openExternalUsbBarcodeScanner() {
        connection = usbManager.openDevice(device);
        if (connection != null) {
            serialPort = UsbSerialDevice.createUsbSerialDevice(device, connection);
            if (serialPort != null && serialPort.open()) {
                serialPortConnected = true;
                serialPort.setBaudRate(BAUD_RATE);
                serialPort.setDataBits(UsbSerialInterface.DATA_BITS_8);
                serialPort.setStopBits(UsbSerialInterface.STOP_BITS_1);
                serialPort.setParity(UsbSerialInterface.PARITY_NONE);
                serialPort.setFlowControl(UsbSerialInterface.FLOW_CONTROL_OFF);
                // From here on, the library calls mCallback on its own thread with each chunk that
                // is read.
                serialPort.read(mCallback);
                return true;
            }
        }

        // The device or its serial port could not be opened
        if (connection != null) {
            connection.close();
            connection = null;
        }
        return false;
    }

    /**
     * Always returns true and always clears the connected flag, even when nothing was open.
     */
    private boolean closeExternalUsbBarcodeScanner() {
        if (serialPortConnected) {
            serialPort.close();
            connection = null;
        }
        serialPortConnected = false;
        return true;
    }

    private UsbSerialInterface.UsbReadCallback mCallback = new UsbSerialInterface.UsbReadCallback() {
        @Override
        public void onReceivedData(byte[] data) {
            // Null or empty reads are dropped so that they never restart the 300 ms quiet-period
            // timer.
            if (data != null && data.length > 0) {
                barcodeBufferMgr.append(data);
            }
        }
    };

    /**
     * Merges the chunks of one scan into a single array. Each append restarts a 300 ms timer, and
     * the watch thread drains the buffer only after that timer expires.
     */
    private class BarcodeBufferMgr {
        private static final int MSGID_INCOMING_BARCODE = 0x1727;
        /**
         * Fixed 4096-byte capacity; a chunk that does not fit in the space left is rejected as a
         * whole.
         */
        private final ByteBuffer barcodeBuffer = ByteBuffer.allocate(4 * 1024);

        private HandlerThread barcodeWatchThread = null;
        /**
         * This object exists so that the nullable handler can be read and replaced under one lock
         * by the serial read thread, start and stop.
         */
        private class HandlerWrapper {
            public Handler handler = null;
        }
        private final HandlerWrapper barcodeWatchThreadHandlerWrapper = new HandlerWrapper();
        private Handler.Callback barcodeWatchThreadHandlerCallback = new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                boolean ret = false;
                if (msg.what == MSGID_INCOMING_BARCODE) {
                    byte[] barcodeBytes = null;

                    // flip sets the limit to the bytes written, so a buffer holding 12 bytes
                    // yields a 12-byte array, and clear then readies it for the next scan. Holding
                    // the lock keeps append from writing between the copy and the clear.
                    synchronized (barcodeBuffer) {
                        barcodeBuffer.flip();
                        barcodeBytes = new byte[barcodeBuffer.limit()];
                        barcodeBuffer.get(barcodeBytes);
                        barcodeBuffer.clear();
                    }

                    if (barcodeBytes.length > 0) {
                        final byte[] data = barcodeBytes;
                        // An empty drain posts nothing. Otherwise a fresh array is handed to the
                        // listener on the main thread.
                        citMainThreadHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                NquireLog.d(LOG_TAG, "barcodeWatchThreadHandlerCallback to main thread: pid:" + android.os.Process.myPid() + " tid:" + android.os.Process.myTid() + " uid:" + android.os.Process.myUid());
                                if (onRecvDataListener != null) {
                                    onRecvDataListener.onRecvData(data);
                                }
                            }
                        });
                    }
                    ret = true;
                }
                return ret;
            }
        };

        /**
         * Clearing first discards any bytes left over from a previous run.
         */
        public boolean start() {
            // Clear Barcode buffer first
            synchronized (barcodeBuffer) {
                barcodeBuffer.clear();
            }

            // Initialize barcode watch thread and its handler and handler callback
            barcodeWatchThread = new HandlerThread("external barcode watch");
            barcodeWatchThread.start();
            synchronized (barcodeWatchThreadHandlerWrapper) {
                barcodeWatchThreadHandlerWrapper.handler = new Handler(barcodeWatchThread.getLooper(), barcodeWatchThreadHandlerCallback);
            }
            return true;
        }

        /**
         * Removing the pending message and nulling the handler means bytes appended within the
         * last 300 ms are never delivered; they stay in the buffer until the next start clears it.
         */
        public boolean stop() {
            // Kill barcode watch thread and its handler and handler callback properly
            if (barcodeWatchThread != null) {
                synchronized (barcodeWatchThreadHandlerWrapper) {
                    if (barcodeWatchThreadHandlerWrapper.handler != null) {
                        // remove messages in the handler's message queue if necessary, usually there's none
                        barcodeWatchThreadHandlerWrapper.handler.removeMessages(MSGID_INCOMING_BARCODE);
                        // kill the handler
                        barcodeWatchThreadHandlerWrapper.handler = null;
                    }
                }
                // quitSafely lets messages that are already due still run before the looper ends.
                barcodeWatchThread.quitSafely();
                barcodeWatchThread = null;
            }

            return true;
        }

        /**
         * Runs on the serial read thread. It returns false when the chunk does not fit, and in
         * that case no delivery is scheduled for it.
         */
        public boolean append(byte[] barcodeBytes) {
            // Write msg into memory buffer
            boolean ret = false;
            synchronized (barcodeBuffer) {
                if (barcodeBuffer.remaining() >= barcodeBytes.length) {
                    barcodeBuffer.put(barcodeBytes);
                    ret = true;
                }
            }

            if (ret) {
                // Check if the whole barcode message is notified
                synchronized (barcodeWatchThreadHandlerWrapper) {
                    if (barcodeWatchThreadHandlerWrapper.handler != null) {
                        // Each accepted chunk cancels the pending delivery and schedules a new
                        // one. For example, chunks at 0, 50 and 120 ms are delivered together as
                        // one array at about 420 ms.
                        barcodeWatchThreadHandlerWrapper.handler.removeMessages(MSGID_INCOMING_BARCODE);
                        barcodeWatchThreadHandlerWrapper.handler.sendEmptyMessageDelayed(MSGID_INCOMING_BARCODE, 300); // 300 is a experience value, which is still not very perfect
                    }
                }
            }

            return ret;
        }

    }
    /**
     * Field initializers run before the constructor body, so this manager exists before start() is
     * called.
     */
    private BarcodeBufferMgr barcodeBufferMgr = new BarcodeBufferMgr();
}
