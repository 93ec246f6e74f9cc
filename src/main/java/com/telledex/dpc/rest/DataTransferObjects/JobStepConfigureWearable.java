/*
 * Extends the base step with three boolean switches, which are false until set, and a list of
 * allowed app names that starts empty.
 */
package com.telledex.dpc.rest.DataTransferObjects;

import java.util.ArrayList;

public class JobStepConfigureWearable extends JobStepInstanceAndroid {
    public String $type = "Telledex.Bms.Endpoints.Android.JobStepConfigureWearable, bServer";
    public transient String __type;
    public boolean DisableAdb;
    public boolean DisableBluetooth;
    public boolean DisallowSettings;
    public ArrayList<String> WhiteListApps = new ArrayList<>();
}
