/*
 * Pairs a permission name with a PermissionGrantState value; the state is an enum reference, so it
 * reads null when unset.
 */
package com.telledex.dpc.rest.DataTransferObjects;

import com.telledex.dpc.rest.DataTransferObjects.Enums.PermissionGrantState;

public class AppPermissionGrant {
    public transient String __type;
    public String Permission;
    public PermissionGrantState PermissionGrantState;
    public String $type = "Telledex.Bms.Common.Data.AppConfiguration.Android.AppPermissionGrant, Telledex.Bms.Common";
}
