/*
 * Builds a prober whose table holds one entry, vendor 0x16D0 with product 0x087E, handled by the
 * CDC ACM driver.
 */
package com.selnedor.uniplugin;

import com.selnedor.android.usbserial.driver.CdcAcmSerialDriver;
import com.selnedor.android.usbserial.driver.ProbeTable;
import com.selnedor.android.usbserial.driver.UsbSerialProber;

class CustomProber {

    static UsbSerialProber getCustomProber() {
        ProbeTable customTable = new ProbeTable();
        customTable.addProduct(0x16D0, 0x087E, CdcAcmSerialDriver.class);
        return new UsbSerialProber(customTable);
    }
}
