/*
 * Checks how SoftwareDecodeScanner chooses a scanner module name. With no machine XML it falls
 * back to a common software scanner. With ShadowMachine supplying an XML path and a matching
 * camera ID, it reports the XML's Description instead. The shadow's two static fields are shared
 * state, and a test sets them before calling the scanner's static methods. Tests that don't apply
 * the shadow run the real lookups.
 */
package com.lanrolor.hcdpos.scannermanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanrolor.hcdpos.scannermanager.scannermodules.ScannerModulesValues;
import com.lanrolor.hcdpos.scannermanager.scannermodules.SoftwareDecodeScanner;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@RunWith(RobolectricTestRunner.class)
public class SoftwareDecodeScannerTest {
    /** Stands in for the machine's XML path and the sysfs camera lookup alone. */
    @Implements(SoftwareDecodeScanner.class)
    public static class ShadowMachine {
        static String xml;
        static String camera;

        @Implementation
        protected static String getXmlFilePath() {
            return xml;
        }

        @Implementation
        protected static boolean checkUsbCameraByID(String idVendor, String idProduct) {
            // A match needs the exact "vendor:product" text, so with camera "2bdf:0281" only
            // vendor 2bdf with product 0281 answers true; while camera is null every lookup
            // answers false.
            return (idVendor + ":" + idProduct).equals(camera);
        }
    }

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void withoutMachineXmlTheCommonSoftwareScannerIsReported() {
        // No shadow is applied in this test, so the real lookups run and find neither an XML file
        // nor a USB camera.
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
        // A null name must map to the same type as "unknown", so a missing name is handled like an
        // unrecognized one.
        assertEquals(ScannerModulesValues.mapModuleNameToType("unknown"), ScannerModulesValues.mapModuleNameToType(null));
    }

    @Test
    @Config(shadows = ShadowMachine.class, instrumentedPackages = "com.lanrolor.hcdpos.scannermanager.scannermodules")
    public void cameraNamedByTheMachineXmlIsASoftwareModule() throws Exception {
        File xml = folder.newFile("machine_software_scanner.xml");
        // The IdGroup's VendorId and ProductId match ShadowMachine.camera below, and that match is
        // what makes its Description the module name.
        Files.writeString(xml.toPath(), "<Scanners><IdGroup VendorId=\"2bdf\" ProductId=\"0281\""
                + " FacingType=\"scanner\" Description=\"BarCam GS-281\"></IdGroup></Scanners>");
        ShadowMachine.xml = xml.getPath();
        ShadowMachine.camera = "2bdf:0281";

        assertTrue(SoftwareDecodeScanner.isSoftwareDecodeScanner());
        String name = SoftwareDecodeScanner.getSoftwareModuleName();
        assertEquals("BarCam GS-281", name);
        assertTrue(SoftwareDecodeScanner.isScannerModuleTypeSoftware(name));
    }
}
