/*
 * run reads the port in a loop on the thread that calls it: each read waits up to 200 ms, and any
 * bytes read go to the listener as a new array. The loop ends silently once that thread is
 * interrupted, which is checked between reads. It also ends on the first exception, which goes to
 * onRunError.
 */
package com.selnedor.android.usbserial.util;

import com.selnedor.android.usbserial.driver.UsbSerialPort;

import java.util.Arrays;

/**
 * Reads a port in a loop and hands what it reads to a listener; ends on the first error.
 */
public class SerialInputOutputManager implements Runnable {
    /**
     * Also bounds how long an interrupt waits before the loop sees it.
     */
    private static final int READ_TIMEOUT_MILLIS = 200;
    private static final int BUFFER_SIZE = 4096;

    private final UsbSerialPort mSerialPort;
    private final Listener mListener;

    public interface Listener {
        void onNewData(byte[] data);

        void onRunError(Exception e);
    }

    public SerialInputOutputManager(UsbSerialPort serialPort, Listener listener) {
        mSerialPort = serialPort;
        mListener = listener;
    }

    @Override
    public void run() {
        byte[] buffer = new byte[BUFFER_SIZE];
        try {
            while (!Thread.currentThread().isInterrupted()) {
                int length = mSerialPort.read(buffer, READ_TIMEOUT_MILLIS);
                if (length > 0) {
                    // The buffer is reused for the next read, so the listener gets a copy sized to
                    // the count: 10 bytes read give a 10-byte array.
                    mListener.onNewData(Arrays.copyOf(buffer, length));
                }
            }
        } catch (Exception e) {
            // Exceptions thrown by onNewData land here too and end the loop.
            mListener.onRunError(e);
        }
    }
}
