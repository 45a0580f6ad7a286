package com.lanrolor.hcdpos.scannermanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanrolor.hcdpos.scannermanager.scannermodules.ScannerModulesValues;
import com.lanrolor.hcdpos.scannermanager.scannermodules.SoftwareDecodeScanner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SoftwareDecodeScannerTest {

    @Test
    public void withoutMachineXmlTheCommonSoftwareScannerIsReported() {
        assertTrue(SoftwareDecodeScanner.isSoftwareDecodeScanner());
        String name = SoftwareDecodeScanner.getSoftwareModuleName();
        assertEquals("Common Software Scanner", name);
        assertTrue(SoftwareDecodeScanner.isScannerModuleTypeSoftware(name));
        assertEquals("", SoftwareDecodeScanner.getXmlVersion());
        assertFalse("no USB camera here", SoftwareDecodeScanner.isSoftwareDecodeUsbCameraScanner());
        assertEquals("Software USB module Unknown", SoftwareDecodeScanner.getSoftwareDecodeUsbCameraScannerName());
    }

    @Test
    public void moduleNamesMapToTheirTypes() {
        for (String name : new String[] {"HeZhong USB HZV13362", "RuiSenSi USB", "HeZhong USB 500W OLD",
                "HeZhong USB 200W OLD", "Software USB module Unknown"}) {
            assertTrue(name, SoftwareDecodeScanner.isScannerModuleTypeSoftware(name));
        }
        assertFalse(SoftwareDecodeScanner.isScannerModuleTypeSoftware("unknown"));
        assertFalse(SoftwareDecodeScanner.isScannerModuleTypeSoftware(null));
        assertEquals(ScannerModulesValues.mapModuleNameToType("unknown"), ScannerModulesValues.mapModuleNameToType(null));
    }
}
