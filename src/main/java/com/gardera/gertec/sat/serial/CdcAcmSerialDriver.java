/*
 * Turns a USB device with a CDC data interface into one serial port. probe decides whether a
 * device qualifies, and the driver builds a single CdcAcmSerialPort bound to that device. The
 * port's open claims the interfaces and picks the bulk endpoints that CommonUsbSerialPort reads
 * and writes through. Calls must go open, then setParameters and the reads and writes, then close,
 * because setParameters uses the connection and the control interface id that open records.
 */
package com.gardera.gertec.sat.serial;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

/**
 * Driver for a USB CDC ACM serial device, with its single port.
 */
public class CdcAcmSerialDriver implements UsbSerialDriver {

    private static final int USB_RECIP_INTERFACE = 0x01;
    /**
     * Host-to-device class request addressed to an interface: the direction bit stays clear and
     * 0x20 | 0x01 gives 0x21.
     */
    private static final int USB_RT_ACM = UsbConstants.USB_TYPE_CLASS | USB_RECIP_INTERFACE;
    private static final int SET_LINE_CODING = 0x20;

    private final UsbDevice mDevice;
    /**
     * Created once, so getPorts always hands out this same port object together with its open
     * state.
     */
    private final UsbSerialPort mPort;

    public CdcAcmSerialDriver(UsbDevice device) {
        mDevice = device;
        mPort = new CdcAcmSerialPort(device);
    }

    // True when the device has a CDC data interface
    public static boolean probe(UsbDevice device) {
        // Only the data class is checked. A device without a communication interface still passes,
        // and one without bulk endpoints passes here but fails later in open.
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            if (device.getInterface(i).getInterfaceClass() == UsbConstants.USB_CLASS_CDC_DATA) {
                return true;
            }
        }
        return false;
    }

    @Override
    public UsbDevice getDevice() {
        return mDevice;
    }

    @Override
    public List<UsbSerialPort> getPorts() {
        return Collections.singletonList(mPort);
    }

    public class CdcAcmSerialPort extends CommonUsbSerialPort {

        /**
         * Id of the last communication-class interface seen in open. It stays 0 when there is
         * none, and SET_LINE_CODING is then addressed to interface 0.
         */
        private int mControlIndex;

        public CdcAcmSerialPort(UsbDevice device) {
            super(device);
        }

        @Override
        public UsbSerialDriver getDriver() {
            return CdcAcmSerialDriver.this;
        }

        // Claims every interface and takes the bulk endpoints of the data interface
        @Override
        public void open(UsbDeviceConnection connection) throws IOException {
            // A second open throws without touching the existing connection.
            if (mConnection != null) {
                throw new IOException("Already open");
            }
            mConnection = connection;
            // Endpoints from an earlier open are cleared so that the check after the loop sees
            // only what this device offers.
            mReadEndpoint = null;
            mWriteEndpoint = null;
            for (int i = 0; i < mDevice.getInterfaceCount(); i++) {
                UsbInterface usbInterface = mDevice.getInterface(i);
                if (!connection.claimInterface(usbInterface, true)) {
                    // A failed claim leaves mConnection null, so the port counts as closed and
                    // open may be tried again.
                    mConnection = null;
                    throw new IOException("Could not claim interface " + i);
                }
                if (usbInterface.getInterfaceClass() == UsbConstants.USB_CLASS_COMM) {
                    mControlIndex = usbInterface.getId();
                }
                // Non-bulk endpoints are skipped, and if one interface has several bulk endpoints
                // of one direction the last one wins. For the emulated SAT, 0x81 has the IN bit
                // set and becomes the read endpoint, while 0x01 becomes the write endpoint.
                for (int j = 0; j < usbInterface.getEndpointCount(); j++) {
                    UsbEndpoint endpoint = usbInterface.getEndpoint(j);
                    if (endpoint.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) {
                        continue;
                    }
                    if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                        mReadEndpoint = endpoint;
                    } else {
                        mWriteEndpoint = endpoint;
                    }
                }
            }
            if (mReadEndpoint == null || mWriteEndpoint == null) {
                mConnection = null;
                throw new IOException("No bulk endpoints");
            }
        }

        @Override
        public void close() throws IOException {
            // Closing a closed port throws, just as opening an open one does.
            if (mConnection == null) {
                throw new IOException("Already closed");
            }
            // The read request was initialized on this connection, so it is cancelled and closed
            // before the connection goes.
            stopUsbReadRequest();
            mConnection.close();
            mConnection = null;
        }

        // Sends SET_LINE_CODING: baud rate (little endian), stop bits, parity, data bits
        @Override
        public void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException {
            // Only a stopBits value of 2 is sent as two stop bits; every other value is sent as 0.
            // For 115200 baud (0x0001C200), 8 data bits, one stop bit and no parity the array is
            // 00 C2 01 00 00 00 08.
            byte[] lineCoding = {
                    (byte) baudRate, (byte) (baudRate >> 8), (byte) (baudRate >> 16), (byte) (baudRate >> 24),
                    (byte) (stopBits == 2 ? 2 : 0), (byte) parity, (byte) dataBits };
            // Value 0 and index mControlIndex address the control interface, and a negative result
            // counts as failure. mConnection must already be set by open.
            if (mConnection.controlTransfer(USB_RT_ACM, SET_LINE_CODING, 0, mControlIndex,
                    lineCoding, lineCoding.length, 5000) < 0) {
                throw new IOException("SET_LINE_CODING failed");
            }
        }
    }
}
