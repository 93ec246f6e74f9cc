package com.telledex.dpc.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.os.Looper;
import android.os.UserManager;

import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkQuery;
import androidx.work.testing.TestDriver;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.telledex.dpc.DeviceAdminReceiver;
import com.telledex.dpc.StubServerEnrollment;
import com.telledex.dpc.common.PreferencesUtil;
import com.telledex.dpc.controller.constants.NotificationEnum;
import com.telledex.dpc.rest.DataTransferObjects.IncidentInformation;
import com.telledex.dpc.workers.CheckComplianceWorker;
import com.telledex.dpc.workers.WipeWorker;
import com.telledex.stub.server.StubServer;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Poll, run and report against the stand-in server, as the enrolled app does it. */
@RunWith(RobolectricTestRunner.class)
public class JobLoopTest {
    private final TelledexDPCApplication app = (TelledexDPCApplication) RuntimeEnvironment.getApplication();
    private final PreferencesUtil prefs = new PreferencesUtil(app);
    private StubServer server;
    private TestDriver driver;

    /**
     * Single quotes become double quotes across the whole string, so no step field may hold a
     * literal apostrophe. For example, job("j", "{}") gives
     * {"JobInstanceId":"j","ServerVersion":"24R2","JobSteps":[{}]}.
     */
    private static String job(String id, String... steps) {
        return ("{'JobInstanceId':'" + id + "','ServerVersion':'24R2','JobSteps':[" + String.join(",", steps) + "]}").replace('\'', '"');
    }

    /**
     * A type without ':' gets the "#Telledex.Bms.Endpoints.Android" namespace appended, and a type
     * with ':' is kept as given. The fields string goes right after JobStepId, so it must start
     * with a comma or be empty.
     */
    private static String step(String type, String id, String fields) {
        return "{'__type':'" + (type.contains(":") ? type : type + ":#Telledex.Bms.Endpoints.Android") + "','JobStepId':'" + id + "'" + fields + "}";
    }

    /**
     * The device owner is set and the test WorkManager is initialized before enrollment and
     * controller start, so any work those schedule lands in the test WorkManager.
     */
    @Before
    public void enroll() throws Exception {
        shadowOf((DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE)).setDeviceOwner(DeviceAdminReceiver.getComponentName(app));
        // Workers run on real pool threads rather than synchronously, which is why tests poll with
        // runWorkUntil instead of asserting at once.
        WorkManagerTestInitHelper.initializeTestWorkManager(app, new Configuration.Builder()
                .setExecutor(Executors.newCachedThreadPool()).build(), WorkManagerTestInitHelper.ExecutorsMode.PRESERVE_EXECUTORS);
        driver = WorkManagerTestInitHelper.getTestDriver(app);
        // This returns a server that is already running; stopServer ends it.
        server = StubServerEnrollment.enroll(app);
        app.initializeControllers();
    }

    @After
    public void stopServer() {
        // This runs even when a test fails, so no server outlives its test.
        server.stop();
    }

    /** Lets the work run, its constraints met at once, and the main looper deliver its state, until the condition holds. */
    private boolean runWorkUntil(BooleanSupplier condition) {
        try {
            // At most 600 rounds of 50 ms, about 30 s plus work time. When time runs out it
            // returns false instead of throwing, so callers wrap it in assertTrue.
            for (int i = 0; i < 600 && !condition.getAsBoolean(); i++) {
                // This is repeated every round because each finished step or poll can enqueue new
                // work. Initial delays are not met here; tests meet those themselves.
                for (WorkInfo info : WorkManager.getInstance(app).getWorkInfos(WorkQuery.fromStates(WorkInfo.State.ENQUEUED)).get()) {
                    driver.setAllConstraintsMet(info.getId());
                }
                // This delivers what the workers posted to the main thread.
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(50);
            }
        } catch (Exception e) {
            // This wraps the checked exceptions of get() and sleep().
            throw new IllegalStateException(e);
        }
        // The condition is checked once more, so a change during the last sleep still counts.
        return condition.getAsBoolean();
    }

    private WorkInfo uniqueWork(String name) {
        try {
            // Only the first entry is used, and null means the name was never enqueued.
            List<WorkInfo> infos = WorkManager.getInstance(app).getWorkInfosForUniqueWork(name).get();
            return infos.isEmpty() ? null : infos.get(0);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void twoStepJobEndsInItsResultAtTheServerAndTheNextPollFindsNothing() {
        server.addJob(job("job-1", step("JobstepDirectTask", "s1", ",'Task':'lock'"), step("JobstepSoftwareInventory", "s2", "")));
        app.TriggerInstantGetJobPolling();
        assertTrue(runWorkUntil(() -> uniqueWork("UNIQUE_GETJOB_EXECUTION") != null));
        // This id is kept so the next poll can be told apart from this one.
        UUID firstPoll = uniqueWork("UNIQUE_GETJOB_EXECUTION").getId();

        assertTrue(runWorkUntil(() -> server.results.size() == 1));
        String result = server.results.get(0);
        // the result of the last step, under the id of the first
        assertTrue(result, result.contains("\"JobInstanceId\":\"job-1\"") && result.contains("\"JobStepInstanceId\":\"s1\"")
                && result.contains("\"IsSucceeded\":true") && result.contains("\"AppPackageName\":\"com.telledex.dpc\""));
        // The lock task leaves the keyguard locked.
        assertTrue(((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).isKeyguardLocked());

        // the transfer's success starts the next poll, which finds no job
        UUID execution = uniqueWork("UNIQUE_JOBSTEP_EXECUTION").getId();
        // A different id that has SUCCEEDED means a new poll has run to its end.
        assertTrue(runWorkUntil(() -> !uniqueWork("UNIQUE_GETJOB_EXECUTION").getId().equals(firstPoll)
                && uniqueWork("UNIQUE_GETJOB_EXECUTION").getState() == WorkInfo.State.SUCCEEDED));
        // After an empty poll the stored job id is the empty string, not absent.
        assertEquals("", prefs.get("CURRENT_JOBINSTANCE_ID"));
        // The same id shows that no step execution was enqueued again.
        assertEquals(execution, uniqueWork("UNIQUE_JOBSTEP_EXECUTION").getId());
        assertEquals(1, server.results.size());
    }

    @Test
    public void jobWithAnUnknownPropertyIsReportedAsUnknownDtoProperty() {
        // 'Colour' is no property of the step, and the whole job is reported as failed rather than
        // run with the field ignored.
        server.addJob(job("job-2", step("JobstepDirectTask", "s1", ",'Task':'lock','Colour':'red'")));
        app.TriggerInstantGetJobPolling();

        assertTrue(runWorkUntil(() -> server.results.size() == 1));
        String result = server.results.get(0);
        assertTrue(result, result.contains("\"JobInstanceId\":\"job-2\"") && result.contains("\"IsSucceeded\":false")
                && result.contains("\"ErrorCodeForStep\":\"UnknownDtoProperty\""));
    }

    @Test
    public void wipeReportsItsResultFirstAndThenWipesTheDevice() throws Exception {
        DevicePolicyManager dpm = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
        // The wipe worker lifts this restriction, so its removal shows that the worker ran.
        dpm.addUserRestriction(DeviceAdminReceiver.getComponentName(app), UserManager.DISALLOW_FACTORY_RESET);
        server.addJob(job("job-3", step("JobstepDirectTask", "s1", ",'Task':'wipe'")));
        app.TriggerInstantGetJobPolling();

        // The result is read as soon as the wipe work exists, so it must already have been sent by
        // then.
        assertTrue(runWorkUntil(() -> uniqueWork(WipeWorker.UNIQUE_WIPE_WORKER_NAME) != null));
        // sent before the wipe is started: the device may be gone before the job's own transfer
        assertTrue(server.results.get(0).contains("\"JobInstanceId\":\"job-3\",\"JobStepInstanceId\":\"s1\",\"IsSucceeded\":true"));

        // The wipe work has an initial delay, which runWorkUntil never meets on its own.
        driver.setInitialDelayMet(uniqueWork(WipeWorker.UNIQUE_WIPE_WORKER_NAME).getId());
        assertTrue(runWorkUntil(() -> !dpm.getUserRestrictions(DeviceAdminReceiver.getComponentName(app)).getBoolean(UserManager.DISALLOW_FACTORY_RESET)));
    }

    @Test
    public void profileUninstallRemovesWhatTheProfileSet() {
        DevicePolicyManager dpm = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
        // The type holds ':', so step() keeps its namespace.
        server.addJob(job("job-4", step("JobstepRestrictionConfiguration:#Telledex.Bms.Server.Endpoints.Android.Jobsteps", "s1",
                ",'profileIdentifier':'restrictions','profileEntryId':'e1','genericRestrictionConfiguration':{"
                        + "'__type':'GenericRestrictionConfiguration:#Telledex.Bms.Common.Profile','specificConfigurations':[{"
                        + "'__type':'AndroidEnterpriseRestrictionSpecificConfiguration:#Telledex.Bms.Common.Profile.ConfigurationDTOs.SpecificExtensions',"
                        + "'AndroidEnterpriseIsActive':true,'CameraDisabled':true}]}")));
        // Both jobs are queued before the first poll and are served in order.
        server.addJob(job("job-5", step("JobstepProfileUninstall", "s1", ",'profileIdentifier':'restrictions'")));
        app.TriggerInstantGetJobPolling();

        assertTrue(runWorkUntil(() -> server.results.size() == 1));
        // The camera is checked after the first result and before the uninstall job runs.
        assertTrue(dpm.getCameraDisabled(DeviceAdminReceiver.getComponentName(app)));
        assertTrue(runWorkUntil(() -> server.results.size() == 2));
        assertTrue(server.results.get(1), server.results.get(1).contains("\"JobInstanceId\":\"job-5\"")
                && server.results.get(1).contains("\"IsSucceeded\":true"));
        // The uninstall is matched by profileIdentifier alone and undoes what that profile set.
        assertFalse(dpm.getCameraDisabled(DeviceAdminReceiver.getComponentName(app)));
    }

    @Test
    public void dailySettingsSyncTakesTheServersSenderId() {
        app.initPeriodicSettingsSyncWorker();
        assertTrue(runWorkUntil(() -> !prefs.get("GOOGLE_SENDER_ID").isEmpty()));
        // The sender id must be exactly twelve digits.
        assertTrue(prefs.get("GOOGLE_SENDER_ID").matches("\\d{12}"));
    }

    @Test
    public void complianceCheckNotifiesWhileTheServerReportsIncidents() {
        NotificationManager notificationManager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // A single incident is enough to raise the notification.
        server.incidents.add(new IncidentInformation());
        CheckComplianceWorker.scheduleUniqueWork(app);
        assertTrue(runWorkUntil(() -> uniqueWork("TAG_COMPLIANCE_WORKER") != null));
        // The compliance work starts only after its initial delay.
        driver.setInitialDelayMet(uniqueWork("TAG_COMPLIANCE_WORKER").getId());
        assertTrue(runWorkUntil(() -> shadowOf(notificationManager).getNotification(NotificationEnum.COMPLIANCE.getId()) != null));

        server.incidents.clear();
        CheckComplianceWorker.scheduleUniqueWork(app);
        // The first run left the work SUCCEEDED, so the test waits for the rescheduled work to be
        // ENQUEUED before meeting its delay.
        assertTrue(runWorkUntil(() -> uniqueWork("TAG_COMPLIANCE_WORKER").getState() == WorkInfo.State.ENQUEUED));
        driver.setInitialDelayMet(uniqueWork("TAG_COMPLIANCE_WORKER").getId());
        // With no incidents reported, the notification is removed.
        assertTrue(runWorkUntil(() -> shadowOf(notificationManager).getNotification(NotificationEnum.COMPLIANCE.getId()) == null));
    }
}
