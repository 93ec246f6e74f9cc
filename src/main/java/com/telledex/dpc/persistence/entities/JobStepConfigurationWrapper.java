/*
 * Keeps a JobstepConfiguration in Room as a JSON string, next to its profile identifier, entry id
 * and the time it was wrapped. fromJobStepConfiguration copies the two ids into their own columns
 * and serializes the whole object with GsonUtil. unbox and unboxWrapperList reverse this by
 * parsing the payload back. The profileIdentifier column is indexed, so lookups by profile avoid a
 * full table scan.
 */
package com.telledex.dpc.persistence.entities;

import androidx.room.Entity;
import androidx.room.Index;
import androidx.room.PrimaryKey;

import com.telledex.dpc.common.GsonUtil;
import com.telledex.dpc.rest.DataTransferObjects.JobstepConfiguration;

import java.util.ArrayList;
import java.util.List;

@Entity(indices = {@Index("profileIdentifier")})
public class JobStepConfigurationWrapper {

    @PrimaryKey(autoGenerate = true)
    private int uid;
    // Milliseconds since the epoch, taken when the configuration is wrapped rather than when the
    // row is inserted.
    private long installTimeStamp;
    private String jobstepConfigurationPayload;
    private String profileIdentifier;
    private String profileEntryId;

    public static JobStepConfigurationWrapper fromJobStepConfiguration(com.telledex.dpc.rest.DataTransferObjects.JobstepConfiguration configuration) {
        JobStepConfigurationWrapper wrapper = new JobStepConfigurationWrapper();
        wrapper.setInstallTimeStamp(System.currentTimeMillis());
        // The ids are copied out of the configuration so they can be queried as columns; the
        // payload still holds them as well.
        wrapper.setProfileIdentifier(configuration.profileIdentifier);
        wrapper.setProfileEntryId(configuration.profileEntryId);
        wrapper.setJobstepConfigurationPayload(GsonUtil.toJson(configuration, JobstepConfiguration.class));
        return wrapper;
    }

    // Keeps the input order and parses each payload afresh; an empty list gives an empty list, and
    // a null list throws NullPointerException in the loop.
    public static List<JobstepConfiguration> unboxWrapperList(List<JobStepConfigurationWrapper> jobStepConfigurationWrappers) {
        List<com.telledex.dpc.rest.DataTransferObjects.JobstepConfiguration> unboxedList = new ArrayList<>();
        for (JobStepConfigurationWrapper wrapper : jobStepConfigurationWrappers) {
            unboxedList.add(wrapper.unbox());
        }
        return unboxedList;
    }

    public long getInstallTimeStamp() {
        return installTimeStamp;
    }

    public String getJobstepConfigurationPayload() {
        return jobstepConfigurationPayload;
    }

    public String getProfileEntryId() {
        return profileEntryId;
    }

    public String getProfileIdentifier() {
        return profileIdentifier;
    }

    public int getUid() {
        return uid;
    }

    public void setInstallTimeStamp(long installTimeStamp) {
        this.installTimeStamp = installTimeStamp;
    }

    public void setJobstepConfigurationPayload(String jobstepConfigurationPayload) {
        this.jobstepConfigurationPayload = jobstepConfigurationPayload;
    }

    public void setProfileEntryId(String profileEntryId) {
        this.profileEntryId = profileEntryId;
    }

    public void setProfileIdentifier(String profileIdentifier) {
        this.profileIdentifier = profileIdentifier;
    }

    public void setUid(int uid) {
        this.uid = uid;
    }

    // Each call parses a new object, so changes to the result are not written back to the stored
    // payload.
    public com.telledex.dpc.rest.DataTransferObjects.JobstepConfiguration unbox() {
        return GsonUtil.fromJson(this.getJobstepConfigurationPayload(), JobstepConfiguration.class);
    }
}
