/*
 * Stand-in for the machine's native serial-port library, which can't be had here. A device is
 * played by a plain file: reading the port reads the file from its start, and what is written is
 * appended to it, so bytes put in the file arrive as input and bytes written can be read back.
 */
package com.android.serialport;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SerialPort {
    private final FileInputStream mInputStream;
    private final FileOutputStream mOutputStream;

    SerialPort(File device, int baudrate) throws IOException {
        mInputStream = new FileInputStream(device);
        try {
            mOutputStream = new FileOutputStream(device, true);
        } catch (IOException e) {
            mInputStream.close();
            throw e;
        }
    }

    public InputStream getInputStream() {
        return mInputStream;
    }

    public OutputStream getOutputStream() {
        return mOutputStream;
    }

    void close() {
        try {
            mInputStream.close();
        } catch (IOException ignored) {
        }
        try {
            mOutputStream.close();
        } catch (IOException ignored) {
        }
    }
}
