/*
 * Wraps one job as an id, a server version string and an ordered list of JobStepInstanceAndroid
 * steps.
 */
package com.telledex.dpc.rest.DataTransferObjects;

import java.util.ArrayList;

public class JobInstanceAndroid {
    public String $type = "Telledex.Bms.Endpoints.Android.JobInstanceAndroid, bServer";
    public String JobInstanceId;
    /**
     * The element type is the base step class, so instances of any of its subclasses can be stored
     * here.
     */
    public ArrayList<JobStepInstanceAndroid> JobSteps = new ArrayList<>();
    public String ServerVersion;
    public transient String __type;
}
