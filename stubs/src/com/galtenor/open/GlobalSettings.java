package com.galtenor.open;

/**
 * Stand-in for the host game's own GlobalSettings, which the SDK reads by reflection (FlagStore).
 * The values are the SDK's defaults; a test sets them for its own case.
 */
public class GlobalSettings {
    public static boolean USE_LEBIAN = true;
    public static int SELECTED_AREA = 0;
    public static boolean USE_BWBX = false;
    public static boolean ENABLE_CRASH_REPORT = true;
    public static boolean AUTO_CHECK_NEWVER_ONSTART = true;
}
