/*
 * Declares insert, delete, bulk delete, and full or per-profile lookup for job step configuration
 * wrappers. JobStepConfigurationWrapperDao_Impl backs these with Room SQL.
 */
package com.telledex.dpc.persistence.daos;

import com.telledex.dpc.persistence.entities.JobStepConfigurationWrapper;

import java.util.List;

/*
 * Dao for storing job step configurations
 */
public interface JobStepConfigurationWrapperDao
{

    void insert (JobStepConfigurationWrapper wrapper);

    void delete (JobStepConfigurationWrapper wrapper);

    List<JobStepConfigurationWrapper> getAll ();

    List<JobStepConfigurationWrapper> getByProfileIdentifier (String profileIdentifier);

    /**
     * In the shown implementation this returns the number of rows removed.
     */
    int deleteAll ();

}
