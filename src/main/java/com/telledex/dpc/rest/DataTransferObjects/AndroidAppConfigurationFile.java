/*
 * Carries one configuration file for an app: its name, where it goes and its content as a single
 * string.
 */
package com.telledex.dpc.rest.DataTransferObjects;

/**
 * DTO for app configuration file.
 */
public class AndroidAppConfigurationFile {
    public String $type = "Telledex.Bms.Common.Data.AppConfiguration.Android.AndroidAppConfigurationFile, Telledex.Bms.Common";

    public String fileName;
    public String destinationPath;
    public String configurationData;

    public transient String __type;
}
