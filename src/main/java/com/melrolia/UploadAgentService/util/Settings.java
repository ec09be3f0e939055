/*
 * Holds constants for a version label, the on/off values of two monitoring switches, and a debug
 * flag that is turned off.
 */
package com.melrolia.UploadAgentService.util;

public class Settings {
    public static final String VERSION = "7.0010.05(Evenwell_s)";    
    
    public static final String IS_MONITORING_OFF = "off";
    public static final String IS_MONITORING_ON = "on";
    public static final String IS_MONITORING_DEFAULT = IS_MONITORING_ON;
    public static final String IS_DMC_MONITORING_OFF = "off";
    public static final String IS_DMC_MONITORING_ON = "on";
    /**
     * Unlike the general monitoring default, this default is "none", which matches neither the on
     * value nor the off value.
     */
    public static final String IS_DMC_MONITORING_DEFAULT = "none";
    
    public static final boolean isDebug = false;
}
