package com.telledex.dpc.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.os.Looper;

import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkQuery;
import androidx.work.testing.TestDriver;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.OkHttpResponseListener;
import com.telledex.dpc.DeviceAdminReceiver;
import com.telledex.dpc.common.FileUtil;
import com.telledex.dpc.common.PreferencesUtil;
import com.telledex.dpc.controller.http.EnrollmentDataTransferController;
import com.telledex.dpc.controller.logic.CertificateInstallLogicPrivate;
import com.telledex.stub.server.StubServer;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import okhttp3.Response;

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
    StubServer server;
    private TestDriver driver;

    static String job(String id, String... steps) {
        return ("{'JobInstanceId':'" + id + "','ServerVersion':'24R2','JobSteps':[" + String.join(",", steps) + "]}").replace('\'', '"');
    }

    static String step(String type, String id, String fields) {
        return "{'__type':'" + type + ":#Telledex.Bms.Endpoints.Android','JobStepId':'" + id + "'" + fields + "}";
    }

    @Before
    public void enroll() throws Exception {
        shadowOf((DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE)).setDeviceOwner(DeviceAdminReceiver.getComponentName(app));
        WorkManagerTestInitHelper.initializeTestWorkManager(app, new Configuration.Builder()
                .setExecutor(Executors.newCachedThreadPool()).build(), WorkManagerTestInitHelper.ExecutorsMode.PRESERVE_EXECUTORS);
        driver = WorkManagerTestInitHelper.getTestDriver(app);
        server = new StubServer(0, "ABCDEFGHIJKLMN", null, null);
        String[] code = server.code().split("-");
        AtomicReference<Response> response = new AtomicReference<>();
        new EnrollmentDataTransferController(app).getEnrollmentPackageAsync(server.address(), code[1], code[0], true, new OkHttpResponseListener() {
            public void onResponse(Response r) { response.set(r); }
            public void onError(ANError anError) { throw new AssertionError(anError); }
        });
        assertTrue(runWorkUntil(() -> response.get() != null));
        new FileUtil(app).saveToFile(CertificateInstallLogicPrivate.ENROLLMENT_CERTS_ZIP_NAME, response.get().body().bytes());
        new CertificateInstallLogicPrivate(app).installEnrollmentCerts(app.getFilesDir().getAbsolutePath());
        app.initializeControllers();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Lets the work run, its constraints met at once, and the main looper deliver its state, until the condition holds. */
    boolean runWorkUntil(BooleanSupplier condition) {
        try {
            for (int i = 0; i < 600 && !condition.getAsBoolean(); i++) {
                for (WorkInfo info : WorkManager.getInstance(app).getWorkInfos(WorkQuery.fromStates(WorkInfo.State.ENQUEUED)).get()) {
                    driver.setAllConstraintsMet(info.getId());
                }
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(50);
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return condition.getAsBoolean();
    }

    WorkInfo uniqueWork(String name) {
        try {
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
        UUID firstPoll = uniqueWork("UNIQUE_GETJOB_EXECUTION").getId();

        assertTrue(runWorkUntil(() -> server.results.size() == 1));
        String result = server.results.get(0);
        // the result of the last step, under the id of the first
        assertTrue(result, result.contains("\"JobInstanceId\":\"job-1\"") && result.contains("\"JobStepInstanceId\":\"s1\"")
                && result.contains("\"IsSucceeded\":true") && result.contains("\"AppPackageName\":\"com.telledex.dpc\""));
        assertTrue(((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).isKeyguardLocked());

        // the transfer's success starts the next poll, which finds no job
        UUID execution = uniqueWork("UNIQUE_JOBSTEP_EXECUTION").getId();
        assertTrue(runWorkUntil(() -> !uniqueWork("UNIQUE_GETJOB_EXECUTION").getId().equals(firstPoll)
                && uniqueWork("UNIQUE_GETJOB_EXECUTION").getState() == WorkInfo.State.SUCCEEDED));
        assertEquals("", prefs.get("CURRENT_JOBINSTANCE_ID"));
        assertEquals(execution, uniqueWork("UNIQUE_JOBSTEP_EXECUTION").getId());
        assertEquals(1, server.results.size());
    }

    @Test
    public void jobWithAnUnknownPropertyIsReportedAsUnknownDtoProperty() {
        server.addJob(job("job-2", step("JobstepDirectTask", "s1", ",'Task':'lock','Colour':'red'")));
        app.TriggerInstantGetJobPolling();

        assertTrue(runWorkUntil(() -> server.results.size() == 1));
        String result = server.results.get(0);
        assertTrue(result, result.contains("\"JobInstanceId\":\"job-2\"") && result.contains("\"IsSucceeded\":false")
                && result.contains("\"ErrorCodeForStep\":\"UnknownDtoProperty\""));
    }
}
