/*
 * Carries miscellaneous Android Enterprise settings: a managed account renewal switch, a polling
 * interval, a permission policy and a list of test option strings.
 */
package com.telledex.dpc.rest.DataTransferObjects;

import com.telledex.dpc.rest.DataTransferObjects.Enums.PermissionPolicy;

import java.util.ArrayList;

/**
 * Class for Android "Profile" DTO
 */
public class AndroidEnterpriseOtherSettingsSpecificConfiguration extends SpecificConfiguration {

    public String $type = "Telledex.Bms.Common.Profile.ConfigurationDTOs." +
            "SpecificExtensions.AndroidEnterpriseOtherSettingsSpecificConfiguration, Telledex.Bms.Common";

    public boolean renewManagedGooglePlayAccount;
    public int pollingInterval;
    public PermissionPolicy permissionPolicy;
    /**
     * Starts empty, so the list is non-null even when no options have been added.
     */
    public ArrayList<String> testOptions = new ArrayList<>();

    public transient String __type;
    
}
