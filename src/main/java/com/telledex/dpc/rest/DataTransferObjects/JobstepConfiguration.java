/*
 * Base for profile-based configuration steps, adding three profile strings; it declares no $type
 * itself.
 */
package com.telledex.dpc.rest.DataTransferObjects;

public class JobstepConfiguration extends JobStepInstanceAndroid {
    public transient String __type;
    public String profileEntryId;
    public String profileId;
    public String profileIdentifier;
}
