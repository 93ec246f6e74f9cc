/*
 * Pairs the inherited key with one string value, which is null until assigned.
 */
package com.telledex.dpc.rest.DataTransferObjects;

public class ManagedStringProperty extends ManagedProperty {
    public String $type = "Telledex.Bms.Common.Data.AppConfiguration.Android.ManagedStringProperty, Telledex.Bms.Common";
    public transient String __type;
    public String valueString;
}
