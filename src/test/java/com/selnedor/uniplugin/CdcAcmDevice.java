/*
 * Shadows UsbDeviceConnection and UsbManager, so code under test can open a CDC-ACM device and
 * move bytes over it without hardware. Tests add the device built by create to the shadow
 * UsbManager, and the Manager shadow opens it only when permission was granted. The connection
 * shadow records bulk OUT writes in received and request 0x20 in lineCodings. It answers bulk IN
 * reads from toHost, which send fills. All three stores are static and shared by every connection,
 * so tests call reset before using them.
 */
package com.selnedor.uniplugin;

import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.IUsbSerialReader;
import android.os.Parcelable;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.shadows.ShadowUsbManager;

/**
 * Stand-in for a USB CDC-ACM serial device, played through the connection Robolectric opens for
 * it: bytes the host writes to the bulk OUT endpoint are kept, bytes the device sends are served
 * to reads of the bulk IN endpoint, and SET_LINE_CODING requests are kept.
 */
@Implements(UsbDeviceConnection.class)
public class CdcAcmDevice extends ShadowUsbDeviceConnection {
    /**
     * Guarded by its own monitor, because bulk writes can come from a module's sending thread
     * while the test reads the bytes.
     */
    static final ByteArrayOutputStream received = new ByteArrayOutputStream();
    /**
     * Each entry is a copy of a line-coding buffer, kept in the order the requests came.
     */
    static final List<byte[]> lineCodings = new ArrayList<>();
    /**
     * A deque rather than a plain queue, so an unread or partly read chunk can be put back at the
     * head and read first.
     */
    private static final LinkedBlockingDeque<byte[]> toHost = new LinkedBlockingDeque<>();
    /**
     * Held per connection while toHost is shared, so closing one connection leaves queued bytes
     * for the next one. It is volatile because a read waits on another thread.
     */
    private volatile boolean closed;

    /** A CDC-ACM device: a communication interface and a data interface with two bulk endpoints. */
    static UsbDevice create(int vendorId, int productId) {
        UsbInterface comm = new UsbInterface(0, 0, "comm", UsbConstants.USB_CLASS_COMM, 2, 1);
        // 0x83 is an interrupt IN endpoint on the communication interface. The data interface has
        // bulk IN 0x81 and bulk OUT 0x02; the direction is the top bit of the address.
        comm.setEndpoints(new Parcelable[] {new UsbEndpoint(0x83, UsbConstants.USB_ENDPOINT_XFER_INT, 16, 10)});
        UsbInterface data = new UsbInterface(1, 0, "data", UsbConstants.USB_CLASS_CDC_DATA, 0, 0);
        data.setEndpoints(new Parcelable[] {
                new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
        return device("/dev/bus/usb/001/002", vendorId, productId, comm, data);
    }

    /** A device at the path with one configuration that holds the interfaces. */
    static UsbDevice device(String path, int vendorId, int productId, UsbInterface... interfaces) {
        UsbConfiguration configuration = new UsbConfiguration(1, "config", 0, 50);
        configuration.setInterfaces(interfaces);
        // The builder and the serial reader both give "0001", so either way of reading the serial
        // returns the same value.
        return new UsbDevice.Builder(path, vendorId, productId, 0, 0, 0,
                "stand-in", path, "1.0", new UsbConfiguration[] {configuration}, "0001",
                false, false, false, false, false).build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "0001";
                    }
                });
    }

    /** Opens the device only with the user's permission, as Android does. */
    @Implements(UsbManager.class)
    public static class Manager extends ShadowUsbManager {
        @Implementation
        @Override
        protected UsbDeviceConnection openDevice(UsbDevice device) {
            // Without permission the caller gets null rather than a connection, which is the case
            // the permission-denied test depends on.
            return hasPermission(device) ? super.openDevice(device) : null;
        }
    }

    static void reset() {
        // Uses the same lock as the writers, so a reset can't interleave with a write in progress.
        synchronized (received) {
            received.reset();
        }
        lineCodings.clear();
        toHost.clear();
    }

    static void send(byte[] bytes) {
        toHost.add(bytes);
    }

    static byte[] receivedBytes() {
        synchronized (received) {
            return received.toByteArray();
        }
    }

    @Implementation
    protected void close() {
        closed = true;
    }

    @Implementation
    @Override
    protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer,
                                  int length, int timeout) {
        // 0x20 is the CDC SET_LINE_CODING request. The buffer is cloned because the caller may
        // reuse it for later requests.
        if (request == 0x20) {
            lineCodings.add(buffer.clone());
        }
        // Returning the full length lets the caller treat every control request as accepted.
        return length;
    }

    @Implementation
    @Override
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        // Forwards with offset 0, so both overloads share one behaviour.
        return bulkTransfer(endpoint, buffer, 0, length, timeout);
    }

    @Implementation
    @Override
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
        // OUT transfers always succeed in full and never block.
        if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
            synchronized (received) {
                received.write(buffer, offset, length);
            }
            return length;
        }
        try {
            // Waits at most the caller's timeout. If no chunk arrives in time it returns 0 bytes,
            // which is not an error.
            byte[] chunk = toHost.poll(timeout, TimeUnit.MILLISECONDS);
            if (chunk == null) {
                return 0;
            }
            if (closed) {
                // a read still waiting when its connection closed leaves the bytes to the next one
                toHost.addFirst(chunk);
                // -1 reports a failed transfer to the reader of the closed connection.
                return -1;
            }
            // For example, a 7-byte chunk read with length 4 copies 4 bytes and puts the other 3
            // back at the head, so the next read gets them first.
            int count = Math.min(length, chunk.length);
            System.arraycopy(chunk, 0, buffer, offset, count);
            if (count < chunk.length) {
                byte[] rest = new byte[chunk.length - count];
                System.arraycopy(chunk, count, rest, 0, rest.length);
                toHost.addFirst(rest);
            }
            return count;
        } catch (InterruptedException e) {
            // Restores the interrupt flag so code further up the reading thread still sees it.
            Thread.currentThread().interrupt();
            return -1;
        }
    }
}
