/*
 * Configuration wrapping one GenericCertificateSettings object, whose reference is null until
 * assigned.
 */
package com.telledex.dpc.rest.DataTransferObjects;

public class GenericCertificateConfiguration extends ConfigurationDTO {
    public transient String __type;
    public GenericCertificateSettings certificateSettings;
    public String $type = "Telledex.Bms.Common.Profile.GenericCertificateConfiguration, Telledex.Bms.Common";
}
