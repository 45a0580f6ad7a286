/*
 * Each getter reads one system property through SystemProperties.get on every call, with "" as the
 * default, so an unset or unreadable property gives an empty path. Callers test the path with
 * isNodeAbnormalString before using it, as Util does for the scanner LED nodes.
 */
package com.lanrolor.hcdpos.utils;

/**
 * Device node paths as the machine configures them in system properties.
 */
public class Nodes {
    private static final String PROP_MCU_TTY = "ro.rk.hw.mcu_tty";
    private static final String PROP_DIGITAL_DISPLAY_TTY = "ro.rk.hw.digital_display_tty";
    private static final String PROP_ELECSCALE_TTY = "ro.rk.hw.elecscale_tty";
    private static final String PROP_SCANNER_TTY = "ro.rk.hw.scanner_tty";
    private static final String PROP_SCANNER_LED_TRIGGER = "ro.rk.hw.scanner_led_trigger";
    private static final String PROP_SCANNER_LED_FLICKER = "ro.rk.hw.scanner_led_flicker";

    public static String getMCUTTYDevice() {
        return SystemProperties.get(PROP_MCU_TTY, "");
    }

    public static String getDigitalDiaplayTty() {
        return SystemProperties.get(PROP_DIGITAL_DISPLAY_TTY, "");
    }

    public static String getElecScaleTTYDevice() {
        return SystemProperties.get(PROP_ELECSCALE_TTY, "");
    }

    public static String getScannerTTYDevice() {
        return SystemProperties.get(PROP_SCANNER_TTY, "");
    }

    public static String getScannerLedTrigger() {
        return SystemProperties.get(PROP_SCANNER_LED_TRIGGER, "");
    }

    public static String getScannerLedFlicker() {
        return SystemProperties.get(PROP_SCANNER_LED_FLICKER, "");
    }

    /**
     * @return true when the node path is null or empty, so no node is configured.
     */
    public static boolean isNodeAbnormalString(String node) {
        return node == null || node.isEmpty();
    }
}
