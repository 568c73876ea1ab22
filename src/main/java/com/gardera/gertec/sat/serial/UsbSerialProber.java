/*
 * Wraps each device listed by the UsbManager that passes CdcAcmSerialDriver.probe in a fresh
 * driver. Nothing is cached, so each call builds new drivers and ports, and the list is empty when
 * no device qualifies.
 */
package com.gardera.gertec.sat.serial;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Finds the attached USB devices that a serial driver of this package can drive.
 */
public class UsbSerialProber {

    public static UsbSerialProber getDefaultProber() {
        return new UsbSerialProber();
    }

    // One driver for each attached device that has a CDC data interface
    public List<UsbSerialDriver> findAllDrivers(final UsbManager usbManager) {
        final List<UsbSerialDriver> result = new ArrayList<UsbSerialDriver>();
        for (final UsbDevice device : usbManager.getDeviceList().values()) {
            if (CdcAcmSerialDriver.probe(device)) {
                result.add(new CdcAcmSerialDriver(device));
            }
        }
        return result;
    }
}
