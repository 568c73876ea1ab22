/*
 * Base of the serial ports: the subclass's open sets the connection and bulk endpoints, and write
 * sends synchronously on the OUT endpoint. Reading runs as startUsbReadRequest, then reada as
 * often as needed, then stopUsbReadRequest. A null mConnection marks the port closed. The read
 * methods share mReadRequest and mQueuedBuffer under the object's lock, so a reada that is waiting
 * blocks start and stop on other threads until its timeout passes.
 */
package com.gardera.gertec.sat.serial;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbRequest;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.concurrent.TimeoutException;

/**
 * Reads and writes of a USB serial port. Reads go through one UsbRequest on the bulk IN endpoint,
 * started before a command goes out and stopped once the whole reply is in. After every read
 * mReadBuffer holds exactly the bytes read.
 */
public abstract class CommonUsbSerialPort implements UsbSerialPort {

    // Largest read, one SAT package
    private static final int READ_SIZE = 16384;

    protected final UsbDevice mDevice;
    /**
     * Null while the port is closed; write and startUsbReadRequest check it.
     */
    protected UsbDeviceConnection mConnection;
    protected UsbEndpoint mReadEndpoint;
    protected UsbEndpoint mWriteEndpoint;

    private UsbRequest mReadRequest;
    // Buffer of the queued read, null when no read is queued
    private ByteBuffer mQueuedBuffer;

    /**
     * Replaced by a new array on each completed read rather than filled in place. A reada that
     * returns 0 leaves the previous bytes here.
     */
    public byte[] mReadBuffer = new byte[0];

    protected CommonUsbSerialPort(UsbDevice device) {
        mDevice = device;
    }

    public UsbDevice getDevice() {
        return mDevice;
    }

    public abstract void open(UsbDeviceConnection connection) throws IOException;

    public abstract void close() throws IOException;

    public abstract void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException;

    // Returns the count written, 0 or less when nothing went out
    public int write(byte[] src, int timeoutMillis) throws IOException {
        if (mConnection == null) {
            throw new IOException("Port not open");
        }
        return mConnection.bulkTransfer(mWriteEndpoint, src, src.length, timeoutMillis);
    }

    public synchronized void startUsbReadRequest() throws IOException {
        // Any earlier request is torn down first, so a queued read and whatever it had received
        // are dropped.
        stopUsbReadRequest();
        if (mConnection == null) {
            throw new IOException("Port not open");
        }
        mReadRequest = new UsbRequest();
        if (!mReadRequest.initialize(mConnection, mReadEndpoint)) {
            // Cleared so that reada reports no request instead of using a request that failed to
            // initialize.
            mReadRequest = null;
            throw new IOException("Failed to start read request");
        }
    }

    public synchronized void stopUsbReadRequest() {
        if (mReadRequest != null) {
            // Cancel applies only while a buffer is queued; close follows either way.
            if (mQueuedBuffer != null) {
                mReadRequest.cancel();
            }
            mReadRequest.close();
            mReadRequest = null;
        }
        mQueuedBuffer = null;
    }

    public int reada(int timeoutMillis) throws IOException {
        return reada(READ_SIZE, timeoutMillis);
    }

    // Returns the count read, 0 when the timeout passes with nothing. A read that times out stays
    // queued, so the next call picks up what arrives meanwhile.
    public synchronized int reada(int length, int timeoutMillis) throws IOException {
        if (mReadRequest == null) {
            throw new IOException("No read request");
        }
        // A buffer left by a timed-out call is reused, and the length given to this call is then
        // ignored.
        if (mQueuedBuffer == null) {
            mQueuedBuffer = ByteBuffer.allocate(length);
            if (!mReadRequest.queue(mQueuedBuffer)) {
                mQueuedBuffer = null;
                throw new IOException("Failed to queue read");
            }
        }
        try {
            // Any other request, or null, counts as nothing read yet and keeps the buffer queued
            // for the next call.
            if (mConnection.requestWait(timeoutMillis) != mReadRequest) {
                return 0;
            }
        } catch (TimeoutException e) {
            return 0;
        }
        // After completion the position is the count of bytes received. A 6-byte frame gives
        // position 6 and a 6-byte mReadBuffer.
        int len = mQueuedBuffer.position();
        mReadBuffer = Arrays.copyOf(mQueuedBuffer.array(), len);
        // Cleared so that the next call queues a fresh buffer.
        mQueuedBuffer = null;
        return len;
    }
}
