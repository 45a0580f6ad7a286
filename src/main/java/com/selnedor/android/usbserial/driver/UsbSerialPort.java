package com.selnedor.android.usbserial.driver;

import android.hardware.usb.UsbDeviceConnection;

import java.io.IOException;

/**
 * One serial port of a USB serial device.
 */
public interface UsbSerialPort {
    /**
     * In CdcAcmSerialDriver, opening an open port or closing a closed one throws.
     */
    void open(UsbDeviceConnection connection) throws IOException;

    void close() throws IOException;

    /**
     * @param stopBits 1, 2, or 3 for 1.5 stop bits
     * @param parity   0 none, 1 odd, 2 even, 3 mark, 4 space
     */
    void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException;

    /**
     * Returns only after every byte is sent; otherwise throws.
     */
    void write(byte[] src, int timeoutMillis) throws IOException;

    /**
     * @return the count of bytes read, 0 when none came within the timeout
     */
    int read(byte[] dest, int timeoutMillis) throws IOException;
}
