package com.selnedor.android.usbserial.driver;

import android.hardware.usb.UsbDevice;

/**
 * Finds the driver for a USB device: by its ids in a ProbeTable, and for the default prober also
 * by its interface classes.
 */
public class UsbSerialProber {
    private final ProbeTable mProbeTable;
    private final boolean mProbeByInterfaces;

    public UsbSerialProber(ProbeTable probeTable) {
        // A prober made here finds drivers by table ids alone, with no interface probing.
        this(probeTable, false);
    }

    private UsbSerialProber(ProbeTable probeTable, boolean probeByInterfaces) {
        mProbeTable = probeTable;
        mProbeByInterfaces = probeByInterfaces;
    }

    /**
     * @return a prober that recognises CDC-ACM devices by their interface classes
     */
    public static UsbSerialProber getDefaultProber() {
        // An empty table, so only CdcAcmSerialDriver's interface check finds anything.
        return new UsbSerialProber(new ProbeTable(), true);
    }

    /**
     * @return a driver for the device, or null when none serves it
     */
    public UsbSerialDriver probeDevice(UsbDevice device) {
        // A table entry wins over the interface check.
        Class<? extends UsbSerialDriver> driverClass =
                mProbeTable.findDriver(device.getVendorId(), device.getProductId());
        if (driverClass != null) {
            try {
                // Each driver class needs a public constructor taking a UsbDevice. Without one
                // this throws RuntimeException.
                return driverClass.getConstructor(UsbDevice.class).newInstance(device);
            } catch (ReflectiveOperationException e) {
                throw new RuntimeException(e);
            }
        }
        if (mProbeByInterfaces && CdcAcmSerialDriver.isCdcAcmDevice(device)) {
            return new CdcAcmSerialDriver(device);
        }
        return null;
    }
}
