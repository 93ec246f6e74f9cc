/*
 * Pairs the inherited key with a list of strings that starts empty, so a new instance can be
 * filled directly.
 */
package com.telledex.dpc.rest.DataTransferObjects;

import java.util.ArrayList;

public class ManagedStringArrayProperty extends ManagedProperty {
    public String $type = "Telledex.Bms.Common.Data.AppConfiguration.Android.ManagedStringArrayProperty, Telledex.Bms.Common";
    public transient String __type;
    public ArrayList<String> valueStringArray = new ArrayList<>();
}
