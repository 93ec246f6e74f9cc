/*
 * Certificate settings: file and type as strings, subject, thumbprint, and a rollover flag that
 * defaults to false.
 */
package com.telledex.dpc.rest.DataTransferObjects;

public class GenericCertificateSettings {
    public transient String __type;
    public String certificateFile;
    public String certificateType;
    public boolean isCertificateRollover;
    public String subject;
    public String thumbprint;
    public String $type = "Telledex.Bms.Common.Profile.GenericCertificateSettings, Telledex.Bms.Common";

}
