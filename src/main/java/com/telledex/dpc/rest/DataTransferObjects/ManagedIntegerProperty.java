/*
 * Pairs the key with a long value, so values beyond int range fit despite the Integer name.
 */
package com.telledex.dpc.rest.DataTransferObjects;

public class ManagedIntegerProperty extends ManagedProperty {
    public String $type = "Telledex.Bms.Common.Data.AppConfiguration.Android.ManagedIntegerProperty, Telledex.Bms.Common";
    public transient String __type;
    public long valueInteger;
}
