package com.lanrolor.hcdpos.scannermanager.scannerdecode;

/**
 * What the barcode scanners share.
 */
public class ScannerDecode {
    /**
     * Receives each scanned barcode as text.
     */
    public interface ScannerValueListener {
        void onScannerValue(String value);
    }
}
