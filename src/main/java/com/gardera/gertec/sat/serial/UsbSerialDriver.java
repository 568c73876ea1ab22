/*
 * Pairs a USB device with its serial ports; CdcAcmSerialDriver gives exactly one.
 */
package com.gardera.gertec.sat.serial;

import android.hardware.usb.UsbDevice;

import java.util.List;

/**
 * Drives one USB device and hands out its serial ports.
 */
public interface UsbSerialDriver {

    UsbDevice getDevice();

    List<UsbSerialPort> getPorts();
}
