/*
 * Pairs the inherited key with a list of BundleValue entries; the list starts empty rather than
 * null.
 */
package com.telledex.dpc.rest.DataTransferObjects;

import java.util.ArrayList;

public class ManagedBundleArrayProperty extends ManagedProperty {
    public String $type = "Telledex.Bms.Common.Data.AppConfiguration.Android.ManagedBundleArrayProperty, Telledex.Bms.Common";
    public transient String __type;
    public ArrayList<BundleValue> valueBundleArray = new ArrayList<>();
}
