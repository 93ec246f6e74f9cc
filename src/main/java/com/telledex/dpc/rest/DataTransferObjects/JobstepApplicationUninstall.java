/*
 * An uninstall step that adds only its own $type to the inherited application list.
 */
package com.telledex.dpc.rest.DataTransferObjects;

public class JobstepApplicationUninstall extends JobstepApplicationHandling {
    public String $type = "Telledex.Bms.Endpoints.Android.JobstepApplicationUninstall, bServer";
    public transient String __type;
}
