/*
 * Named list of apps as SoftwareVersionLightDTO entries, tagged with an AppMgmtListType value.
 */
package com.telledex.dpc.rest.DataTransferObjects;

import com.telledex.dpc.rest.DataTransferObjects.Enums.AppMgmtListType;

import java.util.ArrayList;

public class GenericAppMgmtListSettings {
    public transient String __type;
    public AppMgmtListType listType;
    /**
     * Starts empty, so a new list can be filled without a null check.
     */
    public ArrayList<SoftwareVersionLightDTO> listedApps = new ArrayList<>();
    public String name;
    public String $type = "Telledex.Bms.Common.Profile.GenericAppMgmtListSettings, Telledex.Bms.Common";

}
