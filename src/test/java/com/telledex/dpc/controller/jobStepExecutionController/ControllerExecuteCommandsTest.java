package com.telledex.dpc.controller.jobStepExecutionController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.DownloadManager;
import android.app.NotificationManager;
import android.app.WallpaperManager;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.telledex.dpc.DeviceHost;
import com.google.common.hash.Hashing;
import com.sun.net.httpserver.HttpServer;
import com.telledex.dpc.DeviceAdminReceiver;
import com.telledex.dpc.common.PreferencesUtil;
import com.telledex.dpc.common.TestOptionsUtil;
import com.telledex.dpc.common.model.results.ControllerExecutionResult;
import com.telledex.dpc.controller.constants.NotificationEnum;
import com.telledex.dpc.persistence.wrapper.ExecutionResultDB;
import com.telledex.dpc.rest.DataTransferObjects.AndroidJobstepResult;
import com.telledex.dpc.rest.DataTransferObjects.Enums.ErrorCode;
import com.telledex.dpc.rest.DataTransferObjects.JobstepExecuteCommand;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;

/** Each command type a JobstepExecuteCommand carries, run by the controller the step factory gives. */
@RunWith(RobolectricTestRunner.class)
public class ControllerExecuteCommandsTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final PreferencesUtil prefs = new PreferencesUtil(context);
    private final DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);

    @Before
    public void makeDeviceOwner() {
        shadowOf(dpm).setDeviceOwner(DeviceAdminReceiver.getComponentName(context));
    }

    /** Runs the call off the main thread (Room refuses it) while the main looper delivers callbacks. */
    private static <T> T offMainThread(Callable<T> call) throws Exception {
        // A single-threaded executor runs the call so that this thread can keep idling the main
        // looper.
        Future<T> future = Executors.newSingleThreadExecutor().submit(call);
        // Up to 1200 × 50 ms ≈ 60 s of looper idling. If the call is still running after that,
        // get() times out after 1 s more.
        for (int i = 0; i < 1200 && !future.isDone(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        return future.get(1, TimeUnit.SECONDS);
    }

    private ControllerExecutionResult run(String requestType, String requestData) throws Exception {
        JobstepExecuteCommand step = new JobstepExecuteCommand();
        step.JobStepId = "s1";
        // Single quotes become double quotes to make standard JSON, so no value in requestData may
        // contain an apostrophe.
        step.Payload = ("{'ExecutorRequestID':'r1','Platform':'Android','RequestType':'" + requestType + "','RequestData':" + requestData + "}").replace('\'', '"');
        // The controller is chosen by the step class; RequestType then picks the command.
        AbstractController controller = new FactoryForController(context).getController(JobstepExecuteCommand.class);
        return offMainThread(() -> controller.executeJobStep(step));
    }

    private AndroidJobstepResult savedResult() throws Exception {
        return offMainThread(() -> (AndroidJobstepResult) new ExecutionResultDB(context).getLast());
    }

    @Test
    public void deleteAccountRemovesTheAccountsWithThatName() throws Exception {
        AccountManager accountManager = AccountManager.get(context);
        shadowOf(accountManager).addAccount(new Account("user@example.com", "com.google"));
        shadowOf(accountManager).addAccount(new Account("other@example.com", "com.google"));

        assertTrue(run("DeleteAccount", "{'Email':'user@example.com'}").isSuccess());
        assertEquals(1, accountManager.getAccounts().length);
        assertEquals("other@example.com", accountManager.getAccounts()[0].name);

        // With no account of that name left, the command fails for good instead of retrying.
        ControllerExecutionResult missing = run("DeleteAccount", "{'Email':'user@example.com'}");
        assertFalse(missing.isSuccess() || missing.isRetriable());
    }

    @Test
    public void downloadFileWaitsForTheDownloadManagerAndChecksTheSha256() throws Exception {
        // Stores a current worker id, as the job worker would have before a step runs.
        prefs.save("CURRENT_JOBSTEP_EXECUTOR_WORKER_ID", "worker-1");
        String data = "{'URL':'https://example.com/files/manual.pdf','SHA256':'%s'}";
        byte[] content = "manual".getBytes();

        // The first run only enqueues the download. It waits by retrying without counting errors.
        ControllerExecutionResult pending = run("DownloadFile", String.format(data, Hashing.sha256().hashBytes(content)));
        assertTrue(!pending.isSuccess() && pending.isRetriable() && pending.isIgnoreErrorCounterOnRetry());
        DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        // The run saved the download manager id under this key; the test reads it to find the
        // request.
        DownloadManager.Request request = shadowOf(downloadManager).getRequest(prefs.getLong("CURRENT_DOWNLOAD_COMMAND_DOWNLOAD_MANAGER_ID"));
        assertEquals("https://example.com/files/manual.pdf", shadowOf(request).getUri().toString());
        assertEquals(DownloadManager.Request.VISIBILITY_HIDDEN, shadowOf(request).getNotificationVisibility());

        // the download manager finishes the file
        File file = new File(shadowOf(request).getDestination().getPath());
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content);
        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        assertTrue(run("DownloadFile", String.format(data, Hashing.sha256().hashBytes(content))).isSuccess());
        assertTrue(savedResult().SuccessMessage.endsWith("manual.pdf"));

        // A SHA-256 that differs from the file is a final failure, not a retry.
        ControllerExecutionResult mismatch = run("DownloadFile", String.format(data, Hashing.sha256().hashBytes("other".getBytes())));
        assertFalse(mismatch.isSuccess() || mismatch.isRetriable());
    }

    @Test
    public void enableSystemAppEnablesThePackage() throws Exception {
        assertTrue(run("EnableSystemApp", "{'Packagename':'com.android.chrome'}").isSuccess());
        assertTrue(shadowOf(dpm).wasSystemAppEnabled("com.android.chrome"));
    }

    @Test
    public void improveLocationAccuracyShowsItsNotificationWhileTheSettingIsOff() throws Exception {
        // Network location off keeps the accuracy setting off, so the notification must appear.
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);

        assertTrue(run("ImproveLocationAccuracy", "{'ShowManualNotification':true}").isSuccess());
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(shadowOf(notificationManager).getNotification(NotificationEnum.IMPROVE_LOCATION_ACCURACY_COMMAND.getId()));

        // waiting for the user: retried without counting errors
        ControllerExecutionResult waiting = run("ImproveLocationAccuracy", "{'ShowManualNotification':true,'WaitForUserInteraction':true}");
        assertTrue(!waiting.isSuccess() && waiting.isRetriable() && waiting.isIgnoreErrorCounterOnRetry());
    }

    @Test
    public void getLocationReportsTheLocationFoundOnTheRetry() throws Exception {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(48.5);
        location.setLongitude(9.25);
        ShadowLocationManager locationManager = shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE));
        locationManager.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        locationManager.setLastKnownLocation(LocationManager.GPS_PROVIDER, location);

        // the first run asks for the location, a retry (after the worker's back-off) reports it
        ControllerExecutionResult first = run("GetLocation", "{}");
        assertTrue(!first.isSuccess() && first.isRetriable());
        // Delivers the location request the first run made.
        shadowOf(Looper.getMainLooper()).idle();
        // Raises the failure count as a worker retry would; the second run is told apart from the
        // first by it.
        prefs.incrementInt("CURRENT_JOBINSTANCE_EXECUTION_FAILED");
        assertTrue(run("GetLocation", "{}").isSuccess());
        assertEquals("Latitude: 48.5, Longitude: 9.25", savedResult().SuccessMessage);
    }

    @Test
    public void intentActionStartsTheActivity() throws Exception {
        assertTrue(run("IntentAction", "{'Action':'android.intent.action.VIEW','DataURI':'https://example.com/'}").isSuccess());
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("https://example.com/", started.getDataString());
    }

    @Test
    public void notificationShowsTitleAndMessage() throws Exception {
        assertTrue(run("Notification", "{'Title':'Hello','Message':'World'}").isSuccess());
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("World", shadowOf(notificationManager).getNotification(NotificationEnum.SHOW_NOTIFICATION_COMMAND.getId()).extras.getString("android.text"));
    }

    @Test
    public void setCrossProfilePackagesReachesThePolicyManager() throws Exception {
        assertTrue(run("SetCrossProfilePackages", "{'packageNames':['com.android.chrome']}").isSuccess());
    }

    @Test
    public void setDefaultDialerApplicationReachesThePolicyManager() throws Exception {
        assertTrue(run("SetDefaultDialerApplication", "{'Packagename':'com.android.dialer'}").isSuccess());
    }

    @Test
    public void setWallpaperDownloadsTheImageAndSetsItForTheHomeScreen() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 4×4 PNG served from port 0, which lets the OS pick a free port.
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/wallpaper.png", exchange -> {
            exchange.sendResponseHeaders(200, png.size());
            exchange.getResponseBody().write(png.toByteArray());
            exchange.close();
        });
        server.start();
        try {
            String url = "http://localhost:" + server.getAddress().getPort() + "/wallpaper.png";
            assertTrue(run("SetWallpaper", "{'URL':'" + url + "','SHA256':'" + Hashing.sha256().hashBytes(png.toByteArray()) + "','Homescreen':true}").isSuccess());
            WallpaperManager wallpaperManager = WallpaperManager.getInstance(context);
            assertNotNull(shadowOf(wallpaperManager).getBitmap(WallpaperManager.FLAG_SYSTEM));
            // Only 'Homescreen' was set, so the lock screen must stay without a wallpaper.
            assertEquals(null, shadowOf(wallpaperManager).getBitmap(WallpaperManager.FLAG_LOCK));

            // The hash '00' cannot match the image, so the step fails.
            assertFalse(run("SetWallpaper", "{'URL':'" + url + "','SHA256':'00','Lockscreen':true}").isSuccess());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void setTestOptionReplacesTheServerTestOptions() throws Exception {
        // The options are separated by semicolons with surrounding spaces. The list replaces the
        // old set, so LOG_DEBUG, which is not listed, is off.
        assertTrue(run("SetTestOption", "{'TestOptions':'ForceSafetyNetDuringHwInv; SHORTER_DELAYS'}").isSuccess());
        TestOptionsUtil testOptions = new TestOptionsUtil(context);
        assertTrue(testOptions.isTestOptionEnabled(TestOptionsUtil.TEST_OPTIONS.FORCE_SAFETYNET));
        assertTrue(testOptions.isTestOptionEnabled(TestOptionsUtil.TEST_OPTIONS.SHORTER_DELAYS));
        assertFalse(testOptions.isTestOptionEnabled(TestOptionsUtil.TEST_OPTIONS.LOG_DEBUG));
    }

    @Test
    public void restorePlayStoreRestoresTheInstalledPlayStore() throws Exception {
        DeviceHost.setUp();

        ControllerExecutionResult result = run("RestorePlayStore", "{}");
        assertTrue(result.getErrorMessage(), result.isSuccess());
    }

    @Test
    public void restartDeviceHandsTheRebootToItsWorker() throws Exception {
        // The test WorkManager runs enqueued work at once, so the unique work has already
        // succeeded on return.
        WorkManagerTestInitHelper.initializeTestWorkManager(context);
        assertTrue(run("RestartDevice", "{}").isSuccess());
        WorkInfo restart = WorkManager.getInstance(context).getWorkInfosForUniqueWork("RestartDeviceWorker").get().get(0);
        assertEquals(WorkInfo.State.SUCCEEDED, restart.getState());
        assertTrue(prefs.getLong("DEVICE_WAS_RESTARTED_TIMESTAMP_LONG") > 0);
    }

    @Test
    public void unknownCommandIsReportedAsUnknownTask() throws Exception {
        // A RequestType no command knows is reported as UnknownTask.
        ControllerExecutionResult result = run("Teleport", "{}");
        assertFalse(result.isSuccess());
        assertEquals(ErrorCode.UnknownTask, result.getErrorCode());
    }
}
