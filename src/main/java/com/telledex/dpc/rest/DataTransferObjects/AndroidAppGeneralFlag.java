package com.telledex.dpc.rest.DataTransferObjects;

/**
 * DTO class for Android App flag configurations.
 */
public class AndroidAppGeneralFlag {
    /**
     * $type names the server-side class and must keep this exact text.
     */
    public String $type = "Telledex.Bms.Common.Data.AppConfiguration.Android.AndroidAppGeneralFlag, Telledex.Bms.Common";

    public String FlagName;
    /**
     * A primitive, so a missing value reads as false.
     */
    public boolean FlagValue;

    public transient String __type;
}
