/*
 * A step naming a profile by id and identifier. It declares these fields itself rather than
 * extending JobstepConfiguration.
 */
package com.telledex.dpc.rest.DataTransferObjects;

public class JobstepProfileUninstall extends JobStepInstanceAndroid {
    public String $type = "Telledex.Bms.Endpoints.Android.JobstepProfileUninstall, bServer";
    public transient String __type;
    public String profileId;
    public String profileIdentifier;
}
