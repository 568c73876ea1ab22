// Stand-in for the Gertec SAT device on USB: a shadow of UsbDeviceConnection that carries the
// bytes between the library and the emulated SatDevice.
package com.gardera.gertec.sat.stubs;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbRequest;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.concurrent.TimeoutException;

@Implements(UsbDeviceConnection.class)
public class ShadowSatConnection {

    private UsbRequest queuedRequest;
    private ByteBuffer queuedBuffer;

    @Implementation
    protected boolean claimInterface(UsbInterface intf, boolean force) {
        // Always true here, whereas on Android a claim can fail.
        return true;
    }

    @Implementation
    protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int length, int timeout) {
        // Every control transfer is stored as line coding and reported as fully sent, unlike
        // Android, which sends it to the device.
        SatDevice.current().lineCoding = Arrays.copyOf(buffer, length);
        return length;
    }

    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        SatDevice.current().fromHost(buffer, length);
        return length;
    }

    @Implementation
    protected UsbRequest requestWait(long timeout) throws TimeoutException {
        UsbRequest request;
        ByteBuffer buffer;
        synchronized (this) {
            request = queuedRequest;
            buffer = queuedBuffer;
        }
        if (request == null) {
            throw new TimeoutException();
        }
        SatDevice.current().toHost(buffer, timeout);
        synchronized (this) {
            queuedRequest = null;
            queuedBuffer = null;
        }
        return request;
    }

    synchronized void queue(UsbRequest request, ByteBuffer buffer) {
        queuedRequest = request;
        queuedBuffer = buffer;
    }

    synchronized void cancel(UsbRequest request) {
        if (queuedRequest == request) {
            queuedRequest = null;
            queuedBuffer = null;
        }
    }
}
