/*
 * Serves a CDC-ACM device as one serial port. isCdcAcmDevice and open both take the first
 * interface of the communication class and the first of the CDC data class. open claims both
 * interfaces and picks the data interface's bulk IN and OUT endpoints, and it stores the
 * connection only after all of that succeeds, so a failed open leaves the port closed.
 * setParameters sends the CDC SET_LINE_CODING request on the control interface, while write and
 * read are bulk transfers, all through connection(), which throws once the port is closed.
 */
package com.selnedor.android.usbserial.driver;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

/**
 * Driver for USB CDC-ACM devices: a communication interface takes the line settings, a data
 * interface carries the bytes over its bulk endpoints.
 */
public class CdcAcmSerialDriver implements UsbSerialDriver {
    private static final int USB_RECIP_INTERFACE = 0x01;
    /**
     * A class request addressed to an interface, host to device, as the CDC line-coding request
     * needs.
     */
    private static final int USB_RT_ACM = UsbConstants.USB_TYPE_CLASS | USB_RECIP_INTERFACE;
    private static final int SET_LINE_CODING = 0x20;

    private final UsbDevice mDevice;
    private final UsbSerialPort mPort;

    public CdcAcmSerialDriver(UsbDevice device) {
        mDevice = device;
        // One port object per driver, so getPorts hands out the same instance every time and its
        // open state is shared.
        mPort = new CdcAcmSerialPort();
    }

    static boolean isCdcAcmDevice(UsbDevice device) {
        return findInterface(device, UsbConstants.USB_CLASS_COMM) != null
                && findInterface(device, UsbConstants.USB_CLASS_CDC_DATA) != null;
    }

    /**
     * Interfaces are scanned in index order and the first of the class wins; null when the device
     * has none.
     */
    private static UsbInterface findInterface(UsbDevice device, int interfaceClass) {
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            if (device.getInterface(i).getInterfaceClass() == interfaceClass) {
                return device.getInterface(i);
            }
        }
        return null;
    }

    @Override
    public UsbDevice getDevice() {
        return mDevice;
    }

    @Override
    public List<UsbSerialPort> getPorts() {
        return Collections.singletonList(mPort);
    }

    private class CdcAcmSerialPort implements UsbSerialPort {
        private UsbDeviceConnection mConnection;
        private UsbInterface mControlInterface;
        private UsbInterface mDataInterface;
        private UsbEndpoint mReadEndpoint;
        private UsbEndpoint mWriteEndpoint;

        @Override
        public void open(UsbDeviceConnection connection) throws IOException {
            if (mConnection != null) {
                throw new IOException("Already open");
            }
            mControlInterface = findInterface(mDevice, UsbConstants.USB_CLASS_COMM);
            mDataInterface = findInterface(mDevice, UsbConstants.USB_CLASS_CDC_DATA);
            if (mControlInterface == null || mDataInterface == null) {
                throw new IOException("No CDC-ACM interfaces");
            }
            // The second claim is tried only if the first succeeds; force set to true lets Android
            // detach a kernel driver holding the interface.
            if (!connection.claimInterface(mControlInterface, true)
                    || !connection.claimInterface(mDataInterface, true)) {
                throw new IOException("Could not claim the interfaces");
            }
            // Cleared before the scan, so endpoints left from an earlier open can't pass the null
            // check below.
            mReadEndpoint = null;
            mWriteEndpoint = null;
            for (int i = 0; i < mDataInterface.getEndpointCount(); i++) {
                UsbEndpoint endpoint = mDataInterface.getEndpoint(i);
                // When a direction has more than one bulk endpoint, the last one scanned is kept.
                if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                    if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                        mReadEndpoint = endpoint;
                    } else {
                        mWriteEndpoint = endpoint;
                    }
                }
            }
            if (mReadEndpoint == null || mWriteEndpoint == null) {
                throw new IOException("No bulk endpoints");
            }
            // Set last, so any throw above leaves the port closed and open may be tried again.
            mConnection = connection;
        }

        @Override
        public void close() throws IOException {
            if (mConnection == null) {
                throw new IOException("Already closed");
            }
            // Released in the reverse of the claim order.
            mConnection.releaseInterface(mDataInterface);
            mConnection.releaseInterface(mControlInterface);
            mConnection.close();
            mConnection = null;
        }

        @Override
        public void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException {
            // Parity 0 to 4 follows the codes listed on UsbSerialPort.setParameters.
            if (baudRate <= 0 || dataBits < 5 || dataBits > 8 || parity < 0 || parity > 4) {
                throw new IOException("Invalid parameters");
            }
            byte stopBitsByte;
            // Maps the API's stop bits to CDC codes: 1 gives 0, 3 (standing for 1.5) gives 1, 2
            // gives 2.
            switch (stopBits) {
                case 1: stopBitsByte = 0; break;
                case 3: stopBitsByte = 1; break;
                case 2: stopBitsByte = 2; break;
                default: throw new IOException("Invalid stop bits: " + stopBits);
            }
            // Seven bytes: the baud rate little-endian, then stop bits, parity and data bits; 9600
            // is 0x2580, so it starts 0x80, 0x25, 0x00, 0x00.
            byte[] lineCoding = {
                    (byte) baudRate, (byte) (baudRate >> 8), (byte) (baudRate >> 16), (byte) (baudRate >> 24),
                    stopBitsByte, (byte) parity, (byte) dataBits};
            // Value 0, with the index set to the control interface's number; a negative count
            // within the 5 s timeout means the request failed.
            int sent = connection().controlTransfer(USB_RT_ACM, SET_LINE_CODING, 0, mControlInterface.getId(),
                    lineCoding, lineCoding.length, 5000);
            if (sent < 0) {
                throw new IOException("SET_LINE_CODING failed");
            }
        }

        @Override
        public void write(byte[] src, int timeoutMillis) throws IOException {
            int offset = 0;
            while (offset < src.length) {
                // Sends at most one max-size packet per transfer: 100 bytes over a 64-byte
                // endpoint go as 64, then 36.
                int length = Math.min(src.length - offset, mWriteEndpoint.getMaxPacketSize());
                int sent = connection().bulkTransfer(mWriteEndpoint, src, offset, length, timeoutMillis);
                // A zero or negative count throws, which also keeps the loop from spinning when
                // nothing gets through.
                if (sent <= 0) {
                    throw new IOException("Error writing " + length + " bytes at offset " + offset);
                }
                offset += sent;
            }
        }

        @Override
        public int read(byte[] dest, int timeoutMillis) throws IOException {
            // bulkTransfer returns a negative value on timeout or on error, and both become 0, so
            // a caller can't tell them apart.
            int count = connection().bulkTransfer(mReadEndpoint, dest, dest.length, timeoutMillis);
            return Math.max(count, 0);
        }

        private UsbDeviceConnection connection() throws IOException {
            if (mConnection == null) {
                throw new IOException("Connection closed");
            }
            return mConnection;
        }
    }
}
