package com.selnedor.android.usbserial.driver;

import java.util.HashMap;
import java.util.Map;

/**
 * Maps USB vendor and product ids to the driver class that serves them.
 */
public class ProbeTable {
    private final Map<Long, Class<? extends UsbSerialDriver>> mProbeTable = new HashMap<>();

    public ProbeTable addProduct(int vendorId, int productId, Class<? extends UsbSerialDriver> driverClass) {
        // Adding the same pair again replaces the earlier driver class.
        mProbeTable.put(key(vendorId, productId), driverClass);
        return this;
    }

    /**
     * @return the driver class for the ids, or null
     */
    public Class<? extends UsbSerialDriver> findDriver(int vendorId, int productId) {
        return mProbeTable.get(key(vendorId, productId));
    }

    private static long key(int vendorId, int productId) {
        // Vendor in the high bits, product in the low 16: 0x1234 and 0x5678 give 0x12345678.
        return ((long) vendorId << 16) | (productId & 0xFFFF);
    }
}
