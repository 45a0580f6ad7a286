package com.lanrolor.hcdpos.utils;

/**
 * Values shared by the whole SDK.
 */
public class Values {
    private static final String SDK_VERSION = "1.0.0";

    public static String getSDKVersion() {
        return SDK_VERSION;
    }
}
