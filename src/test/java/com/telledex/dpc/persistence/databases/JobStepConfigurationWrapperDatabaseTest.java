package com.telledex.dpc.persistence.databases;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.telledex.dpc.persistence.daos.JobStepConfigurationWrapperDao;
import com.telledex.dpc.persistence.entities.JobStepConfigurationWrapper;
import com.telledex.dpc.rest.DataTransferObjects.JobstepConfiguration;
import com.telledex.dpc.rest.DataTransferObjects.JobstepWifiSettingConfiguration;
import com.telledex.dpc.rest.DataTransferObjects.JobstepSecurityConfiguration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;

import io.reactivex.Completable;
import io.reactivex.schedulers.Schedulers;

// Through the DAO as AbstractProfileInstallController and ControllerProfileUninstall call it (both
// still out of the build); off the main thread, which Room refuses.
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class) // TelledexDPCApplication is not in the build yet
public class JobStepConfigurationWrapperDatabaseTest {

    private static <T extends JobstepConfiguration> T step(T step, String profileIdentifier, String entryId) {
        step.profileIdentifier = profileIdentifier;
        step.profileEntryId = entryId;
        return step;
    }

    @Test
    public void installedProfileIsKeptForItsUninstall() {
        Completable.fromAction(() -> {
            JobStepConfigurationWrapperDatabase database = JobStepConfigurationWrapperDatabase.getInstance(RuntimeEnvironment.getApplication());
            database.clearAllTables(); // the instance outlives a test
            JobStepConfigurationWrapperDao dao = database.jobStepConfigurationWrapperDao();
            dao.insert(JobStepConfigurationWrapper.fromJobStepConfiguration(step(new JobstepWifiSettingConfiguration(), "wifi-profile", "E1")));
            dao.insert(JobStepConfigurationWrapper.fromJobStepConfiguration(step(new JobstepSecurityConfiguration(), "security-profile", "E2")));

            List<JobStepConfigurationWrapper> stored = dao.getByProfileIdentifier("wifi-profile");
            assertEquals(1, stored.size());
            JobstepConfiguration unboxed = stored.get(0).unbox();
            assertTrue(unboxed instanceof JobstepWifiSettingConfiguration);
            assertEquals("E1", unboxed.profileEntryId);

            dao.delete(stored.get(0));
            assertTrue(dao.getByProfileIdentifier("wifi-profile").isEmpty());
            assertEquals(1, dao.getAll().size());
        }).subscribeOn(Schedulers.io()).blockingAwait();
    }
}
