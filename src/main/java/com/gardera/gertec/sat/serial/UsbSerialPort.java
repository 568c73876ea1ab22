/*
 * Lets a port name the driver that created it.
 */
package com.gardera.gertec.sat.serial;

/**
 * One serial port of a USB serial device.
 */
public interface UsbSerialPort {

    UsbSerialDriver getDriver();
}
