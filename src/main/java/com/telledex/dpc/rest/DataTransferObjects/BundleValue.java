/*
 * Groups ManagedProperty entries in a list that starts empty, so appending needs no null check.
 */
package com.telledex.dpc.rest.DataTransferObjects;

import java.util.ArrayList;

public class BundleValue {
    public transient String __type;
    public ArrayList<ManagedProperty> managedProperty = new ArrayList<>();
    public String $type = "Telledex.Bms.Common.Data.AppConfiguration.Android.BundleValue, Telledex.Bms.Common";

}
