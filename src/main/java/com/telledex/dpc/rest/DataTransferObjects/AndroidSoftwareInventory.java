/*
 * Lists installed packages as an ExecutionResult subtype; the list starts empty, so appending
 * needs no null check.
 */
package com.telledex.dpc.rest.DataTransferObjects;

import java.util.ArrayList;

public class AndroidSoftwareInventory extends ExecutionResult {
    public transient String __type;
    public ArrayList<AppInformationHolder> InstalledPackages = new ArrayList<>();
    public String $type = "Telledex.Bms.Endpoint.Android.AndroidSoftwareInventory, bServer";
}
