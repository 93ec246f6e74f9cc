/*
 * Pairs a package name with its list of permission grants, which starts as an empty list so
 * entries can be added without a null check.
 */
package com.telledex.dpc.rest.DataTransferObjects;

import java.util.ArrayList;

/**
 * DTO class for Android App permission configurations.
 */
public class AndroidAppPermissionConfig {
    public String $type = "Telledex.Bms.Common.Data.AppConfiguration.Android.AndroidAppPermissionConfig, Telledex.Bms.Common";

    public String PackageName;
    public ArrayList<AppPermissionGrant> ListOfAppPermissionGrants = new ArrayList<>();

    public transient String __type;
}
