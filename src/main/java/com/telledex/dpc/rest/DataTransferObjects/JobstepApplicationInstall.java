/*
 * An install step that combines the inherited application list with five per-app settings lists,
 * all starting empty.
 */
package com.telledex.dpc.rest.DataTransferObjects;

import java.util.ArrayList;

public class JobstepApplicationInstall extends JobstepApplicationHandling {
    public String $type = "Telledex.Bms.Endpoints.Android.JobstepApplicationInstall, bServer";
    /**
     * These five lists mirror JobstepAppConfigAndPermissions field for field. Changing one set
     * does not change the other.
     */
    public ArrayList<AndroidAppConfiguration> ListOfConfigurations = new ArrayList<>();
    public ArrayList<AndroidAppConfigurationFile> ListOfConfigurationFiles = new ArrayList<>();
    public ArrayList<AndroidAppGeneralFlagConfig> ListOfGeneralFlagConfigs = new ArrayList<>();
    public ArrayList<AndroidAppNetworkingConfig> ListOfNetworkingConfigs = new ArrayList<>();
    public ArrayList<AndroidAppPermissionConfig> ListOfPermissionConfigs = new ArrayList<>();
    public transient String __type;
}
