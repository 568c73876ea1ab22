// Stand-in for the Gertec SAT device on USB: a shadow of UsbRequest whose reads are filled by
// ShadowSatConnection.requestWait from the emulated SatDevice.
package com.gardera.gertec.sat.stubs;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbRequest;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;

import java.nio.ByteBuffer;

@Implements(UsbRequest.class)
public class ShadowSatRequest {

    @RealObject
    private UsbRequest realRequest;
    private ShadowSatConnection connection;

    /**
     * The endpoint is ignored and true is always returned, unlike Android's UsbRequest, which
     * binds the request to that endpoint and returns false if setup fails.
     */
    @Implementation
    protected boolean initialize(UsbDeviceConnection connection, UsbEndpoint endpoint) {
        this.connection = Shadow.extract(connection);
        return true;
    }

    @Implementation
    protected boolean queue(ByteBuffer buffer) {
        connection.queue(realRequest, buffer);
        return true;
    }

    @Implementation
    protected boolean cancel() {
        connection.cancel(realRequest);
        return true;
    }

    @Implementation
    protected void close() {
        connection.cancel(realRequest);
    }
}
