/*
 * Describes one app's configuration: a product id, a kind and a list of managed properties that
 * starts empty rather than null.
 */
package com.telledex.dpc.rest.DataTransferObjects;

import java.util.ArrayList;

/**
 * DTO for app configuration.
 */
public class AndroidAppConfiguration {
    public String $type = "Telledex.Bms.Common.Data.AppConfiguration.Android.AndroidAppConfiguration, Telledex.Bms.Common";

    public String productId;
    public String kind;

    public ArrayList<ManagedProperty> managedProperty = new ArrayList<>();

    public transient String __type;
}
