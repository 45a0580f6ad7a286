/*
 * Reads barcode text from a scanner on a serial port and hands it to a listener.
 * startHardwareScanCode opens the port into static fields, switches the scanner LED on and starts
 * one background ReadThread. That thread polls the input stream, gathers bytes into one message
 * until the line goes quiet, and passes the text to the listener. stopHardwareScanCode turns the
 * LED off, asks the thread to stop and waits briefly, then closes the stream and port. All state
 * is static, so every caller shares one port, one listener and one reader thread.
 */
package com.lanrolor.hcdpos.scannermanager.scannerdecode;

import android.os.SystemClock;
import android.util.Log;

import com.android.serialport.SerialPort;
import com.android.serialport.SerialPortBase;
import com.lanrolor.hcdpos.utils.Nodes;
import com.lanrolor.hcdpos.utils.Util;

import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidParameterException;

public class HardwareScanCode {
    private static final String TAG = "HCDPOSJAR." + HardwareScanCode.class.getSimpleName();

    /**
     * Port handles set by serialPortInit and cleared by stopHardwareScanCode; the reader thread
     * reads them directly on every pass.
     */
    protected static SerialPortBase mSerialPortBase;
    protected static SerialPort mSerialPort;
    protected static InputStream mInputStream;

    /**
     * Replaced on every start; onDataReceived calls it from the reader thread, not from the
     * caller's thread.
     */
    private static ScannerDecode.ScannerValueListener mScannerValueListener;

    /**
     * At most one live reader; stopHardwareScanCode nulls this after its wait even if the thread
     * has not finished.
     */
    private static ReadThread mReadThread;

    /**
     * The port is reopened and the listener replaced on every call, but a reader thread is only
     * started when none is alive, so a second start reuses the running thread.
     */
    public static void startHardwareScanCode(ScannerDecode.ScannerValueListener listener) {
        // The port is opened before the thread starts, because run() returns at once when the
        // stream or port is null.
        serialPortInit();
        doLedTrigger(true);
        Util.doSetScannerLedFlicker(true);
        mScannerValueListener = listener;
        if (mReadThread == null || !mReadThread.isAlive()) {
            mReadThread = new ReadThread();
            mReadThread.start();
        }
    }

    public static void stopHardwareScanCode() {
        doLedTrigger(false);
        Util.doSetScannerLedFlicker(false);
        if (null != mReadThread && mReadThread.isRunning()) {
            mReadThread.setRunning(false);
            mReadThread.interrupt();
            // Waits up to 9 polls of 5 ms, about 45 ms. Since running is now false, the thread's
            // doSleepCount and drain loops exit after their current slice.
            int count = 9;
            do {
                Log.d(TAG, "stopHardwareScanCode mReadThread still alive. waitCount: " + count);
                SystemClock.sleep(5);
                count--;
            } while (mReadThread.isAlive() && count != 0);
            // The reference is dropped whether or not the thread ended, so the next start creates
            // a fresh one.
            mReadThread = null;
        }

        // A close failure is only logged; the port handles are still cleared below.
        try {
            if (mInputStream != null) {
                mInputStream.close();
            }
        } catch (IOException e) {
            Log.e(TAG, "onDestroy IO error.");
        }

        mSerialPort = null;
        if (mSerialPortBase != null) {
            mSerialPortBase.closeSerialPort();
            mSerialPortBase = null;
        }
    }

    public static void serialPortInit() {
        // Opens the scanner device at a fixed 9600 baud. Each exception is logged and swallowed,
        // so the caller gets no signal; the handles keep whatever they held before, which is null
        // on first use or after a stop.
        String path = Nodes.getScannerTTYDevice();
        int baudrate = 9600;

        Log.d(TAG, "serialPortInit.  path: " + path + " baudrate: " + baudrate);

        mSerialPortBase = new SerialPortBase();

        /* Open the serial port */
        try {
            mSerialPort = mSerialPortBase.getSerialPort(path, baudrate);
            mInputStream = mSerialPort.getInputStream();

        } catch (SecurityException e) {
            Log.e(TAG, "serialPortInit security error.");
        } catch (IOException e) {
            Log.e(TAG, "serialPortInit IO error.");
        } catch (InvalidParameterException e) {
            Log.e(TAG, "serialPortInit configuration error.");
        }


    }

    /**
     * While have data incoming, notice app layer.
     */
    private static void onDataReceived(final byte[] buffer, final int size) {
        // Decodes with the platform default charset and uses only the first size bytes, the valid
        // part of a buffer that may be longer.
        final String serialString = new String(buffer, 0, size);

        mScannerValueListener.onScannerValue(serialString);
    }

    /**
     * Thread for reading serial port input stream once trigger.
     */
    private static class ReadThread extends Thread {
        /**
         * Checked by every wait loop in ReadThread; setRunning(false) makes them end after their
         * current sleep.
         */
        private boolean running = true;
        /**
         * Slice length in ms used by doSleepCount.
         */
        private int READTHREAD_SLEEP_UNIT = 10;

        /**
         * buffer holds the message being assembled and can grow in 4096-byte steps; bufferAppend
         * takes each follow-up read and stays 4096 bytes, which caps a single append.
         */
        byte[] buffer = new byte[4096];
        byte[] bufferAppend = new byte[4096];
        /**
         * Current length of buffer; it only ever grows during the thread's life.
         */
        int currentBufferLength = 4096;
        private int UNIT_BUFFER_SIZE = 4096;
        int size = 0;
        int sizeAppend = 0;
        int calculateSize = 0;

        private void clearBufferContent() {
            for (int i = 0; i < buffer.length; i++) {
                buffer[i] = 0;
            }
        }

        private void clearBufferAppendContent() {
            for (int i = 0; i < bufferAppend.length; i++) {
                bufferAppend[i] = 0;
            }
        }

        private void clearContents() {
            clearBufferContent();
            clearBufferAppendContent();
        }

        public void doSleepCount(int time) {
            // Sleeps time / 10 slices of 10 ms each, ending early once running is false; for
            // example, 60 gives six slices, about 60 ms.
            int count = time / READTHREAD_SLEEP_UNIT;
            do {
                SystemClock.sleep(READTHREAD_SLEEP_UNIT);
                count--;
            } while (count != 0 && running);
        }

        private boolean clearInputStream() {
            // Drains bytes already waiting when the thread starts, logging them as hex so stale
            // data is never delivered. It reads until 50 ms have passed and the stream is empty,
            // and returns false when stopped or on an error.
            long atCurrentTime = SystemClock.elapsedRealtime();
            long clearInputStreamTime = 50; //50 ms
            long clearDownTime = atCurrentTime + clearInputStreamTime;

            if (!running) {
                return false;
            }

            try {
                if (mInputStream != null && mInputStream.available() > 0) {
                    int index = 0;
                    byte[] dataBuffer = new byte[1];
                    String inputData = "clearInputStream inputData:\n";
                    do {
                        if (!running || mInputStream == null) {
                            break;
                        }
                        // Both conditions must hold, so data still arriving after the 50 ms
                        // deadline keeps the drain going.
                        if (SystemClock.elapsedRealtime() >= clearDownTime
                                && mInputStream.available() <= 0) {
                            break;
                        }
                        int incomingDataSize = mInputStream.available();
                        for (int i = 0; i < incomingDataSize; i++) {
                            if (mInputStream.read(dataBuffer) > 0) {
                                inputData += "[" + index + "] " + Util.filterHexByteToString(dataBuffer[0]) + "\n";
                                index++;
                            }
                        }
                        // A 1 ms pause keeps the loop from spinning while the device is still
                        // sending.
                        Thread.sleep(1);
                    } while (true);
                    Log.d(TAG, inputData);
                }
            } catch (IOException e) {
                Log.d(TAG, " clearInputStream  IOException.");
                return false;
            } catch (InterruptedException e) {
                Log.d(TAG, " clearInputStream  InterruptedException.");
                return false;
            }
            return true;
        }

        /**
         * Each pass resets the counters and zeroes the buffers. If bytes are waiting, it sleeps 60
         * ms so more of the scan arrives, reads, and keeps appending while reads keep coming. The
         * whole message goes to onDataReceived as one string, then the thread rests 120 ms before
         * polling again.
         */
        @Override
        public void run() {
            super.run();

            long atStartTime = SystemClock.elapsedRealtime();
            // Quiet-gap limit: the append loop ends once no read has happened for this long.
            long maxReadTimewait = 10; //10ms
            try {

                // The result is ignored; the loop condition below checks running itself.
                clearInputStream();
                while (!isInterrupted() && running) {
                    size = 0;
                    sizeAppend = 0;
                    calculateSize = 0;
                    clearContents();

                    // The thread ends when the port failed to open; a later start creates another.
                    if (mInputStream == null || mSerialPort == null) {
                        return;
                    } else {
                        if (mInputStream.available() > 0) {
                            doSleepCount(60);
                            size = mInputStream.read(buffer);
                            atStartTime = SystemClock.elapsedRealtime();
                            // Keep appending until no new data has arrived for maxReadTimewait
                            do {
                                // Each check first waits one 10 ms slice, which already equals
                                // maxReadTimewait, so one empty poll ends the loop and any read
                                // resets the clock. E.g. a read after the first sleep sets the
                                // clock to 10; no data after the next sleep at 20 gives 20 − 10 =
                                // 10, not below 10, so the loop ends.
                                doSleepCount(10);
                                if (mInputStream.available() > 0) {
                                    sizeAppend = mInputStream.read(bufferAppend);
                                    if (sizeAppend > 0) {
                                        calculateSize = size + sizeAppend;
                                        // Grows the buffer when the bytes would not fit: the held
                                        // bytes are copied aside, the length rises in 4096 steps
                                        // until it fits, and they are copied back. E.g. size 4000
                                        // plus 200 gives 4200 > 4096, so buffer becomes 8192
                                        // bytes.
                                        if (calculateSize > currentBufferLength) {
                                            byte[] moveBackBuffer = new byte[size];
                                            for (int i = 0; i < size; i++) {
                                                moveBackBuffer[i] = buffer[i];
                                            }
                                            buffer = null;
                                            do {
                                                currentBufferLength += UNIT_BUFFER_SIZE;
                                            } while (currentBufferLength < calculateSize);
                                            buffer = new byte[currentBufferLength];
                                            for (int i = 0; i < size; i++) {
                                                buffer[i] = moveBackBuffer[i];
                                            }
                                        }
                                        // Appends after the bytes already held, starting at offset
                                        // size.
                                        for (int i = 0; i < sizeAppend; i++) {
                                            buffer[size + i] = bufferAppend[i];
                                        }
                                        size += sizeAppend;
                                    }
                                    atStartTime = SystemClock.elapsedRealtime();
                                }
                            } while (SystemClock.elapsedRealtime() - atStartTime < maxReadTimewait);
                            if (size > 0) {
                                atStartTime = SystemClock.elapsedRealtime();
                                // The listener runs synchronously on this thread, before the 120
                                // ms rest.
                                onDataReceived(buffer, size);
                            }
                        }
                    }
                    // Paces polling and ends early once stopped.
                    doSleepCount(120);
                }
            } catch (IOException e) {
                Log.e(TAG, "ReadThread IOException e: " + e);
                e.printStackTrace();
                return;
            }
        }

        public boolean isRunning() {
            return running;
        }

        public void setRunning(boolean running) {
            this.running = running;
        }
    }

    private static void doLedTrigger(boolean trrigger) {
        // Drives the LED GPIO only when the hardware reports support; otherwise nothing happens.
        if (Util.isSupportScannerLedTrigger()) {
            Util.SetGpio(Nodes.getScannerLedTrigger(), trrigger);
        }
    }
}
