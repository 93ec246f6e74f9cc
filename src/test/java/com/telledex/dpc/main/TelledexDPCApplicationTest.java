package com.telledex.dpc.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.telledex.dpc.StubServerEnrollment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The application (which Robolectric creates from the manifest) started again in a given state. */
@RunWith(RobolectricTestRunner.class)
public class TelledexDPCApplicationTest {

    private final TelledexDPCApplication app = (TelledexDPCApplication) RuntimeEnvironment.getApplication();

    @Before
    public void testWorkManager() {
        // Work enqueued in onCreate is recorded at once, so the queries below need no waiting.
        WorkManagerTestInitHelper.initializeTestWorkManager(app,
                new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
    }

    @Test
    public void startsWithoutControllersBeforeEnrollment() throws Exception {
        // Robolectric has already run onCreate once; calling it again applies the state set up in
        // this test.
        app.onCreate();

        // Before enrollment no controllers exist, yet the reset password token work is still
        // enqueued.
        assertNull(app.getJobStepController());
        WorkManager workManager = WorkManager.getInstance(app);
        assertEquals(WorkInfo.State.ENQUEUED, workManager.getWorkInfosForUniqueWork("UNIQUE_GET_RESET_PASSWORD_TOKEN").get().get(0).getState());
        // The daily settings sync is only scheduled once the device is enrolled.
        assertTrue(workManager.getWorkInfosForUniqueWork(TelledexDPCApplication.UNIQUE_SYNC_SETTINGS).get().isEmpty());
    }

    @Test
    public void startsControllersPollingAndDailySyncWhenEnrolled() throws Exception {
        // Only the stored enrollment is needed, so the server is stopped at once.
        StubServerEnrollment.enroll(app).stop();

        app.onCreate();

        assertNotNull(app.getJobStepController());
        assertNotNull(app.getJobStepResultController());
        WorkManager workManager = WorkManager.getInstance(app);
        assertEquals(WorkInfo.State.ENQUEUED, workManager.getWorkInfosForUniqueWork("UNIQUE_GETJOB_EXECUTION").get().get(0).getState());
        assertEquals(WorkInfo.State.ENQUEUED, workManager.getWorkInfosForUniqueWork(TelledexDPCApplication.UNIQUE_SYNC_SETTINGS).get().get(0).getState());
    }
}
