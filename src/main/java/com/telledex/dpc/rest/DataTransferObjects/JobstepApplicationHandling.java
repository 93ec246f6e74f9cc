/*
 * Base for the install and uninstall steps, adding a list of application entries that starts
 * empty.
 */
package com.telledex.dpc.rest.DataTransferObjects;

import java.util.ArrayList;

public class JobstepApplicationHandling extends JobStepInstanceAndroid {
    public ArrayList<ApplicationInformationContainer> ListOfApplications = new ArrayList<>();
    public transient String __type;
}
