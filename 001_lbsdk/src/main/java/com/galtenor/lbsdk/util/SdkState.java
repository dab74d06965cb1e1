package com.galtenor.lbsdk.util;

/**
 * Whether the SDK's BaseService lives in this process; BaseService sets and clears it.
 */
public class SdkState {
    private static volatile boolean sActive = false;

    public static boolean isActive() {
        return sActive;
    }

    public static void setActive(boolean active) {
        sActive = active;
    }
}
