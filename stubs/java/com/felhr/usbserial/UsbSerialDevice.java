/*
 * Stand-in for the USB serial driver library's UsbSerialDevice (com.felhr.usbserial), which the
 * package registries do not serve. It drives a CDC-ACM style device: open() claims the interface
 * that has a bulk-in endpoint, the line settings go out as a SET_LINE_CODING control request, and
 * read() starts a thread that queues UsbRequests on the bulk-in endpoint and hands each chunk
 * received to the callback until close(). Under Robolectric, ShadowUsbDeviceConnection's
 * writeIncomingData feeds that endpoint.
 */
package com.felhr.usbserial;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbRequest;

import java.nio.ByteBuffer;
import java.util.Arrays;

public class UsbSerialDevice implements UsbSerialInterface {
    private static final int SET_LINE_CODING = 0x20;
    private static final int REQTYPE_HOST_TO_INTERFACE = 0x21;

    private final UsbDevice device;
    private final UsbDeviceConnection connection;
    private UsbInterface dataInterface = null;
    private UsbEndpoint inEndpoint = null;
    private UsbRequest inRequest = null;
    private volatile boolean reading = false;

    private int baudRate = 9600;
    private int dataBits = DATA_BITS_8;
    private int stopBits = STOP_BITS_1;
    private int parity = PARITY_NONE;

    private UsbSerialDevice(UsbDevice device, UsbDeviceConnection connection) {
        this.device = device;
        this.connection = connection;
    }

    public static UsbSerialDevice createUsbSerialDevice(UsbDevice device, UsbDeviceConnection connection) {
        if (device == null || connection == null) {
            return null;
        }
        return new UsbSerialDevice(device, connection);
    }

    public boolean open() {
        for (int i = 0; i < device.getInterfaceCount() && inEndpoint == null; i++) {
            UsbInterface intf = device.getInterface(i);
            for (int j = 0; j < intf.getEndpointCount(); j++) {
                UsbEndpoint ep = intf.getEndpoint(j);
                if (ep.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK && ep.getDirection() == UsbConstants.USB_DIR_IN) {
                    dataInterface = intf;
                    inEndpoint = ep;
                    break;
                }
            }
        }
        return inEndpoint != null && connection.claimInterface(dataInterface, true);
    }

    public void setBaudRate(int baudRate) {
        this.baudRate = baudRate;
        setLineCoding();
    }

    public void setDataBits(int dataBits) {
        this.dataBits = dataBits;
        setLineCoding();
    }

    public void setStopBits(int stopBits) {
        this.stopBits = stopBits;
        setLineCoding();
    }

    public void setParity(int parity) {
        this.parity = parity;
        setLineCoding();
    }

    public void setFlowControl(int flowControl) {
        // Only FLOW_CONTROL_OFF is asked for: no handshake lines to set.
    }

    // CDC line coding: baud rate (little endian), stop bits (0 = 1 bit), parity, data bits.
    private void setLineCoding() {
        byte[] lineCoding = {
                (byte) baudRate, (byte) (baudRate >> 8), (byte) (baudRate >> 16), (byte) (baudRate >> 24),
                (byte) (stopBits == STOP_BITS_1 ? 0 : 2), (byte) parity, (byte) dataBits
        };
        connection.controlTransfer(REQTYPE_HOST_TO_INTERFACE, SET_LINE_CODING, 0, dataInterface.getId(), lineCoding, lineCoding.length, 0);
    }

    public int read(final UsbReadCallback callback) {
        inRequest = new UsbRequest();
        if (!inRequest.initialize(connection, inEndpoint)) {
            return -1;
        }
        reading = true;
        final UsbRequest request = inRequest;
        new Thread(new Runnable() {
            @Override
            public void run() {
                ByteBuffer buffer = ByteBuffer.allocate(Math.max(1, inEndpoint.getMaxPacketSize()));
                while (reading) {
                    buffer.clear();
                    if (!request.queue(buffer) || connection.requestWait() != request) {
                        break;
                    }
                    if (reading && buffer.position() > 0) {
                        callback.onReceivedData(Arrays.copyOf(buffer.array(), buffer.position()));
                    }
                }
            }
        }, "usb serial read").start();
        return 0;
    }

    public void close() {
        reading = false;
        if (inRequest != null) {
            inRequest.close();
            inRequest = null;
        }
        if (dataInterface != null) {
            connection.releaseInterface(dataInterface);
        }
        connection.close();
    }
}
