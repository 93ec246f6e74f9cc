/*
 * A configuration step carrying two settings objects, one Android-specific and one generic, either
 * of which may be null.
 */
package com.telledex.dpc.rest.DataTransferObjects;

public class JobstepOtherSettingsConfiguration extends JobstepConfiguration {
    public AndroidOtherSettingsConfiguration AndroidOtherConfig;
    public GenericOtherSettingsConfiguration GenericOtherConfig;
    public String $type = "Telledex.Bms.Endpoints.Android.JobstepOtherSettingsConfiguration, bServer";
    public transient String __type;
}
