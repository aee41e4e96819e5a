/*
 * Stand-in for the USB serial driver library's UsbSerialInterface (com.felhr.usbserial), which
 * the package registries do not serve: only the members ExternalUsbBarcodeScannerMgr uses.
 */
package com.felhr.usbserial;

public interface UsbSerialInterface {
    int DATA_BITS_8 = 8;
    int STOP_BITS_1 = 1;
    int PARITY_NONE = 0;
    int FLOW_CONTROL_OFF = 0;

    interface UsbReadCallback {
        void onReceivedData(byte[] data);
    }
}
