package com.telledex.dpc.main;

import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The hardware inventory step of a job the stand-in server hands out, run on the enrolled device. */
@RunWith(RobolectricTestRunner.class)
public class HardwareInventoryJobTest {
    private final JobLoopTest loop = new JobLoopTest();

    @Before
    public void enroll() throws Exception {
        loop.enroll();
    }

    @After
    public void stopServer() {
        loop.stopServer();
    }

    @Test
    public void rootCheckTokenReachesTheServerAndTheInventoryIsTheResult() {
        loop.server.addJob(JobLoopTest.job("job-hw", JobLoopTest.step("JobstepHardwareInventory", "s1", "")));
        ((TelledexDPCApplication) RuntimeEnvironment.getApplication()).TriggerInstantGetJobPolling();

        assertTrue(loop.runWorkUntil(() -> loop.server.results.size() == 1));
        String report = loop.server.received("ReportState");
        assertTrue(report, report != null && report.contains("PlayIntegrityVerdict") && report.contains("\"RootDetectionVariant\":\"PlayIntegrity\""));
        String result = loop.server.results.get(0);
        assertTrue(result, result.contains("\"IsSucceeded\":true") && result.contains("\"AndroidApiLevel\":35"));
    }
}
