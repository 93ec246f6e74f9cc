/*
 * Groups a package name with its list of general flag entries; the list starts empty, so it is
 * non-null until reassigned.
 */
package com.telledex.dpc.rest.DataTransferObjects;

import java.util.ArrayList;

/**
 * DTO class for Android App flag configuration.
 */
public class AndroidAppGeneralFlagConfig {
    public String $type = "Telledex.Bms.Common.Data.AppConfiguration.Android.AndroidAppGeneralFlagConfig, Telledex.Bms.Common";

    public String PackageName;
    public ArrayList<AndroidAppGeneralFlag> ListOfAppGeneralFlags = new ArrayList<>();

    public transient String __type;
}
