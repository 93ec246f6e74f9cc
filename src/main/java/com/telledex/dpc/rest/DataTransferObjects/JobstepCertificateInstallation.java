/*
 * A configuration step carrying one GenericCertificateConfiguration alongside the profile ids
 * inherited from JobstepConfiguration.
 */
package com.telledex.dpc.rest.DataTransferObjects;

public class JobstepCertificateInstallation extends JobstepConfiguration {
    public String $type = "Telledex.Bms.Endpoints.Android.JobstepCertificateInstallation, bServer";
    public GenericCertificateConfiguration genericCertificateConfiguration;
    public transient String __type;
}
