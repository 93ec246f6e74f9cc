/*
 * Pairs the inherited key with a boolean value, which is false until set.
 */
package com.telledex.dpc.rest.DataTransferObjects;

public class ManagedBoolProperty extends ManagedProperty {
    public String $type = "Telledex.Bms.Common.Data.AppConfiguration.Android.ManagedBoolProperty, Telledex.Bms.Common";
    public transient String __type;
    public boolean valueBool;
}
