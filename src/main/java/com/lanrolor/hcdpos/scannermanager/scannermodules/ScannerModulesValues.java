package com.lanrolor.hcdpos.scannermanager.scannermodules;

import java.util.Arrays;
import java.util.List;

/**
 * Scanner module names and the module types they belong to.
 */
public class ScannerModulesValues {
    public static final String MODULE_TYPE_SOFTWARE = "Software Modules";
    public static final String MODULE_TYPE_HARDWARE = "Hardware Modules";

    /**
     * The names SoftwareDecodeScanner reports for modules that decode in software.
     */
    private static final List<String> SOFTWARE_MODULE_NAMES = Arrays.asList(
            "Common Software Scanner",
            "HeZhong USB HZV13362",
            "RuiSenSi USB",
            "HeZhong USB 500W OLD",
            "HeZhong USB 200W OLD",
            "Software USB module Unknown");

    /**
     * @return MODULE_TYPE_SOFTWARE for a software decoding module's name, the USB camera scanner's
     *         name from the machine's XML included, MODULE_TYPE_HARDWARE for any other name, null
     *         included.
     */
    public static String mapModuleNameToType(String moduleName) {
        // equals is called on the XML name, not on moduleName, so a null moduleName gives false
        // rather than throwing.
        return SOFTWARE_MODULE_NAMES.contains(moduleName)
                || SoftwareDecodeScanner.getSoftwareDecodeUsbCameraScannerName().equals(moduleName)
                ? MODULE_TYPE_SOFTWARE : MODULE_TYPE_HARDWARE;
    }
}
