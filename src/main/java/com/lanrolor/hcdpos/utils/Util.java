package com.lanrolor.hcdpos.utils;

import android.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Helpers shared by the device classes.
 */
public class Util {
    private static final String TAG = "HCDPOSJAR.Util";

    /**
     * @return the byte as two lowercase hex digits, 0x0A gives "0a".
     */
    public static String filterHexByteToString(byte data) {
        // The OR forces eight hex digits, so substring(6) keeps the last two with their leading
        // zero: 0x0A becomes "ffffff0a", then "0a".
        String initHex = Integer.toHexString((data & 0xFF) | 0xFFFFFF00);
        return initHex.substring(6);
    }

    /**
     * @return the file's text trimmed, or null when it can't be read.
     */
    public static String readFileContent(String path) {
        try {
            // trim drops the trailing newline that sysfs files end with.
            return new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8).trim();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Writes "1" (high) or "0" (low) to a gpio node file.
     */
    public static void SetGpio(String node, boolean high) {
        // Opening truncates the node before the single digit is written. Failures are only logged.
        try (FileOutputStream out = new FileOutputStream(node)) {
            out.write((high ? "1" : "0").getBytes(StandardCharsets.US_ASCII));
        } catch (IOException e) {
            Log.e(TAG, "SetGpio " + node + " fail: " + e);
        }
    }

    public static boolean isSupportScannerLedTrigger() {
        return !Nodes.isNodeAbnormalString(Nodes.getScannerLedTrigger());
    }

    /**
     * Drives the scanner LED flicker node where the machine has one.
     */
    public static void doSetScannerLedFlicker(boolean on) {
        String node = Nodes.getScannerLedFlicker();
        if (!Nodes.isNodeAbnormalString(node)) {
            SetGpio(node, on);
        }
    }
}
