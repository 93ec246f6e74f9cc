/*
 * Pairs the inherited key with a single BundleValue, which stays null until assigned.
 */
package com.telledex.dpc.rest.DataTransferObjects;

public class ManagedBundleProperty extends ManagedProperty {
    public String $type = "Telledex.Bms.Common.Data.AppConfiguration.Android.ManagedBundleProperty, Telledex.Bms.Common";
    public transient String __type;
    public BundleValue valueBundle;
}
