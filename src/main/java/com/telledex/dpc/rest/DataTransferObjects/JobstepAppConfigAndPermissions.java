/*
 * A step that carries five per-app settings lists, all starting empty: configurations,
 * configuration files, general flags, networking and permissions. JobstepApplicationInstall
 * declares the same five lists separately, because it inherits from JobstepApplicationHandling
 * rather than from this class.
 */
package com.telledex.dpc.rest.DataTransferObjects;

import java.util.ArrayList;

public class JobstepAppConfigAndPermissions extends JobStepInstanceAndroid {
    public String $type = "Telledex.Bms.Endpoints.Android.JobstepAppConfigAndPermissions, bServer";
    public ArrayList<AndroidAppConfiguration> ListOfConfigurations = new ArrayList<>();
    public ArrayList<AndroidAppConfigurationFile> ListOfConfigurationFiles = new ArrayList<>();
    public ArrayList<AndroidAppGeneralFlagConfig> ListOfGeneralFlagConfigs = new ArrayList<>();
    public ArrayList<AndroidAppNetworkingConfig> ListOfNetworkingConfigs = new ArrayList<>();
    public ArrayList<AndroidAppPermissionConfig> ListOfPermissionConfigs = new ArrayList<>();
    public transient String __type;
}
