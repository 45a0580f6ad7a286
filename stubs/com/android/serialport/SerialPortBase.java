/*
 * Stand-in for the machine's native serial-port library: opens and closes a SerialPort on a node
 * path (see SerialPort for how a plain file plays the device).
 */
package com.android.serialport;

import java.io.File;
import java.io.IOException;

public class SerialPortBase {
    private SerialPort mSerialPort;

    /**
     * @throws IOException when the node can't be opened
     */
    public SerialPort getSerialPort(String path, int baudrate) throws IOException {
        if (path == null) {
            throw new IOException("no device node");
        }
        mSerialPort = new SerialPort(new File(path), baudrate);
        return mSerialPort;
    }

    public void closeSerialPort() {
        if (mSerialPort != null) {
            mSerialPort.close();
            mSerialPort = null;
        }
    }
}
