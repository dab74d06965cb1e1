package com.galtenor.lbsdk;

/**
 * This class defines valid area values for the sdk configuration.
 *
 */
public class LBConfig {
    /** CN mainland */
    public static final int AREA_CN = 0;
    /** Overseas */
    public static final int AREA_OVS = 1;
    /** Taiwan */
    public static final int AREA_TW = 2;
    /** SG */
    public static final int AREA_SG = 3;
}
