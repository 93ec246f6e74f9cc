/*
 * Process-wide application object. On start it sets up logging with a crash handler, the HTTP
 * library, dedicated-device notifications, job controllers, Firebase push, a Wi-Fi permission
 * watch and a daily settings sync. The client certificate thumbprint preference gates the
 * server-facing parts: without it the job controllers stay null, no push token is sent and no sync
 * is scheduled. The two job controllers share one lock and one preferences instance, which keeps
 * their current-job record consistent. It also gives WorkManager its configuration and exposes the
 * context statically.
 */
package com.telledex.dpc.main;

import android.app.AppOpsManager;
import android.app.Application;
import android.content.Context;
import android.util.Log;

import androidx.work.Configuration;
import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;

import com.androidnetworking.AndroidNetworking;
import com.telledex.dpc.DeviceAdminReceiver;
import com.telledex.dpc.FirebaseMessagingService;
import com.telledex.dpc.common.ApOpsUtil;
import com.telledex.dpc.common.BuildVersionUtil;
import com.telledex.dpc.common.Factory;
import com.telledex.dpc.common.NotificationUtil;
import com.telledex.dpc.common.PreferencesUtil;
import com.telledex.dpc.common.ProvisioningStateUtil;
import com.telledex.dpc.common.Strings;
import com.telledex.dpc.common.TestOptionsUtil;
import com.telledex.dpc.common.ToastUtil;
import com.telledex.dpc.common.legacy.HelperUtils;
import com.telledex.dpc.common.model.EnrollmentMode;
import com.telledex.dpc.controller.http.DataTransferController;
import com.telledex.dpc.controller.http.HTTPClientFactory;
import com.telledex.dpc.controller.logic.CertificateInstallLogicPrivate;
import com.telledex.dpc.util.TestFrameworkUtils;
import com.telledex.dpc.workers.CheckDedicatedDeviceModeWorker;
import com.telledex.dpc.workers.SyncDeviceSettingsWorker;
import com.telledex.dpc.wrapper.WorkManagerWrapper;
import com.google.common.util.concurrent.SimpleTimeLimiter;

import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.tinylog.Level;
import org.tinylog.Logger;

/**
 * Implementing Configuration.Provider lets WorkManager take its configuration from
 * getWorkManagerConfiguration when it initializes on demand.
 */
public class TelledexDPCApplication extends Application implements ITelledexDPCApplication, Configuration.Provider {

    public static final String UNIQUE_SYNC_SETTINGS = "UNIQUE_SYNC_SETTINGS";
    /***
     * Global lock shared by the job step controllers. Must be the same object for all
     * controllers during the lifetime of the process.
     */
    private Object lockObj = new Object();

    private PreferencesUtil mPrefsUtil;
    private IJobStepController mJobStepController;
    private IJobStepResultController mJobStepResultController;


    //region Fields for UncaughtExceptionHandler
    /***
     * System default uncaught exception handler
     */
    private Thread.UncaughtExceptionHandler androidDefaultUEH;

    /***
     * Own handler implementation for writing logs and subsequently pass on the system default
     * handler
     */
    private Thread.UncaughtExceptionHandler handler = new Thread.UncaughtExceptionHandler() {
        // Logs the throwable first, then hands it to the handler captured in configureLogging, so
        // the platform's usual crash handling still runs afterwards.
        @Override
        public void uncaughtException(Thread thread, Throwable e) {
            Logger.error("***********************");
            Logger.error(e, "Uncaught exception is: ");
            Logger.error("***********************");

            androidDefaultUEH.uncaughtException(thread, e);

        }
    };

    /**
     * Set at the start of onCreate; getAppContext and showToast return or use null before that.
     */
    private static Context appContext;

    private SimpleTimeLimiter mExecutorService;
    /**
     * Built with this at field initialization, before onCreate; it is only used later, when
     * onCreate registers the permission watch.
     */
    private ApOpsUtil apOpsUtil = new ApOpsUtil(this);
    private boolean isVisible;

    public AppOpsManager.OnOpChangedListener CallbackForSpecialWifiControlPermissionSet;

    private void configureHTTPLibrary() {
        Context context = TelledexDPCApplication.this.getApplicationContext();
        // Initializes the networking library with the default client from HTTPClientFactory;
        // reconfigureHTTPLibraryToDefaults calls this again to restore it.
        AndroidNetworking.initialize(context, new HTTPClientFactory(context).getDefaultClient());
    }


    private void configureLogging() {
        TestOptionsUtil opt = new TestOptionsUtil(this);
        // The level starts at INFO. LOG_DEBUG raises it to DEBUG, and LOG_TRACE is checked second,
        // so with both options enabled the result is TRACE.
        Level lvl = Level.INFO;
        if (opt.isTestOptionEnabled(TestOptionsUtil.TEST_OPTIONS.LOG_DEBUG)) {
            lvl = Level.DEBUG;
        }
        if (opt.isTestOptionEnabled(TestOptionsUtil.TEST_OPTIONS.LOG_TRACE)) {
            lvl = Level.TRACE;
        }

        Map<String, String> properties = new HashMap<>();
        properties.put("writerLogcat", "my logcat");
        properties.put("writerLogcat.tagname", "bMA:");
        properties.put("writerLogcat.level", lvl.name());
        properties.put("writerArray", "android array adapter log");
        properties.put("writerArray.level", lvl.name());

        // Under Robolectric unit tests no file writer is configured, so only logcat and the array
        // writer receive entries.
        if (!TestFrameworkUtils.isRobolectricUnitTest()) {
            properties.put("writerFile", "serialized file");
            properties.put("writerFile.filename", "bma_log.json");
            properties.put("writerFile.level", lvl.name());
        }

        try {
            org.tinylog.configuration.Configuration.replace(properties);
            Logger.info("Logging configured");
        } catch(UnsupportedOperationException e) {
            // tinylog refuses replacement once it is configured, so this message goes straight to
            // Android's Log instead.
            Log.d("bMA:", "Could not configure tinylog because it is already configured. Exception: " + e.getLocalizedMessage());
        }

        // Setup handler for uncaught exceptions.
        androidDefaultUEH = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(handler);
        Logger.info("Default uncaught exception handler configured");
    }
    //endregion Fields for UncaughtExceptionHandler

    private void configureWorkManagerLogObservers() {
    }

    public static Context getAppContext() {
        return appContext;
    }


    private void intializeDedicatedDeviceNotificationAndWorker() {
        // Runs only after a successful enrollment. In dedicated-device mode it schedules the mode
        // check immediately, with zero delay, when the mode is already active, and otherwise shows
        // the admin-mode notification.
        if (mPrefsUtil.getBoolean("enrollment_successful")) {
            DeviceAdminReceiver.updatePasswordQualityNotification(this, "CALLER_DPC_STARTED");
            if ((ProvisioningStateUtil.getEnrollmentMode(this.getApplicationContext()) == EnrollmentMode.DedicatedDevice)) {
                if (mPrefsUtil.getBoolean("DEDICATED_DEVICE_MODE_ACTIVE")) {
                    CheckDedicatedDeviceModeWorker.scheduleUniqueWork(this.getApplicationContext(), 0L, TimeUnit.SECONDS);
                } else {
                    NotificationUtil.showDedicatedDeviceAdminModeNotification(this.getApplicationContext());
                }
            }
        }
    }

    public void TriggerInstantGetJobPolling(){
        IJobStepController jobStepController = getJobStepController();

        // The controller is null when initializeControllers skipped creation because no client
        // certificate was stored, so nothing is enqueued.
        if (jobStepController != null) {
            Logger.info("Restarting GetJobWorker on request for instant get job call.");
            jobStepController.enqueueNewGetJobWorker();
        }
    }


//region PublicTelledexDPCApplication interface
    public void configureFirebasePush() {
        // Firebase is initialized only when a sender ID is stored. The push token is transferred
        // only once a client certificate exists and the transmitted flag is still false.
        if (!Strings.isEmptyOrWhitespace(mPrefsUtil.get("GOOGLE_SENDER_ID"))) {
            FirebaseMessagingService.initializeFirebase(mPrefsUtil, TelledexDPCApplication.this);
        }

        if (mPrefsUtil.get("CLIENT_CERT_THUMBPRINT").isEmpty()) {
            Logger.info("Skipping pushToken transfer because no client certificate is available yet.");
        } else if (!mPrefsUtil.getBoolean("PUSH_TOKEN_TRANSMITTED")) {
            FirebaseMessagingService.startTransferPushWorker(getApplicationContext());
        }

        // Runs on every call, even when both push steps were skipped; it does nothing until the
        // controllers exist.
        TriggerInstantGetJobPolling();

    }

    @Override
    public void deleteLogfile() {
        getApplicationContext().deleteFile("bma_log.json");
    }

    @Override
    public IJobStepController getJobStepController() {
        return mJobStepController;
    }

    @Override
    public IJobStepResultController getJobStepResultController() {
        return mJobStepResultController;
    }

    @Override
    public Configuration getWorkManagerConfiguration() {

        // Only warnings and above from WorkManager reach logcat.
        return new Configuration.Builder()
                .setMinimumLoggingLevel(Log.WARN)
                .build();
    }

    public void initPeriodicSettingsSyncWorker() {

        // Without a client certificate nothing is scheduled and the method returns early.
        if (mPrefsUtil.get("CLIENT_CERT_THUMBPRINT").isEmpty()) {
            Logger.info("Skipping periodicSettingsSyncWorker initialization because no client certificate is available yet.");
            return;
        }

        Logger.info("Starting periodic settings sync worker, settings will be synced every 24 hours.");


        try {

            Constraints.Builder constraintsBuilder = new Constraints.Builder();
            constraintsBuilder = constraintsBuilder.setRequiredNetworkType(NetworkType.CONNECTED);

            // Repeats every day and runs only while a network connection is available; the tag
            // lets the work be looked up or cancelled as a group.
            PeriodicWorkRequest periodicSyncSettingsWork = new PeriodicWorkRequest.Builder(SyncDeviceSettingsWorker.class, 1L, TimeUnit.DAYS)
                    .setConstraints(constraintsBuilder.build())
                    .addTag("SYNC_SETTING_TAG")
                    .build();


            WorkManagerWrapper workManagerWrapper = new WorkManagerWrapper(getApplicationContext());

            if (workManagerWrapper.isInitialized()) {
                // With UPDATE, an existing periodic request under the same unique name is updated
                // rather than a second one being added, so calling this on every start keeps a
                // single schedule.
                workManagerWrapper.enqueueUniquePeriodicWork(
                        UNIQUE_SYNC_SETTINGS,
                        ExistingPeriodicWorkPolicy.UPDATE,
                        periodicSyncSettingsWork);
            }


        } catch (Exception e) {
            Logger.error(e, "Could not enqueue periodic settings sync work request.");
        }
    }


    public void initializeControllers() {
        if (mPrefsUtil.get("CLIENT_CERT_THUMBPRINT").isEmpty()) {

            Logger.info("Skipping JobStepController initialization because no client certificate is available yet.");
        } else {
            WorkManagerWrapper workManagerWrapper = new WorkManagerWrapper(getApplicationContext());

            CertificateInstallLogicPrivate certificateInstallLogicPrivate = new CertificateInstallLogicPrivate(this.getApplicationContext());
            KeyStore.Entry clientCertInKeyStore = certificateInstallLogicPrivate.loadClientCertEntryFromPrivateKeyStore();

            // The address is read from preferences each time the callable is invoked, not once
            // when the controllers are built.
            Callable<String> addressCallable = () -> {
                return mPrefsUtil.get("server_address");
            };

            // Each controller gets its own DataTransferController, but both share lockObj and
            // mPrefsUtil, so their current-job reads and writes stay serialized.
            AbstractJobStepController jobStepResultController = new JobStepResultController(TelledexDPCApplication.this, lockObj, workManagerWrapper, mPrefsUtil, new DataTransferController(addressCallable, clientCertInKeyStore));
            AbstractJobStepController jobStepController = new JobStepController(TelledexDPCApplication.this, lockObj, workManagerWrapper, mPrefsUtil, new DataTransferController(addressCallable, clientCertInKeyStore));

            // Finished work records are pruned from WorkManager's database only when no job
            // instance is recorded, so the work of an in-progress job is left alone.
            if (!jobStepController.getCurrentJobInfo().hasCurrentJobInstanceId()) {
                Logger.info("Clearing up internal Workmanager database.");
                workManagerWrapper.pruneWork();
            }
            // Both controllers are initialized before they are published to the fields, so the
            // getters return either null or an initialized controller.
            jobStepController.init();
            jobStepResultController.init();

            mJobStepController = ((IJobStepController) jobStepController);
            mJobStepResultController = ((IJobStepResultController) jobStepResultController);
        }
    }

    public boolean isVisible() {
        return this.isVisible;
    }

    //region Life Cycle methods of Application, configure Logging
    @Override
    public void onCreate() {
        super.onCreate();
        Log.d("bMA:", "telledex DPC Application start.");
        // Set first so that anything reading getAppContext during the rest of startup sees a
        // context.
        TelledexDPCApplication.appContext = getApplicationContext();

        // Preferences must exist before the dedicated-device, controller, push and sync steps
        // below, which all read them.
        mPrefsUtil = new PreferencesUtil(this);


        StrictModeLogConfiguration.configureStrictMode(this);

        configureLogging();


        // Runs after configureLogging, so its work is written to the configured tinylog writers.
        intializeDedicatedDeviceNotificationAndWorker();

        // Pending permission removal is resumed at every start until the flag is cleared.
        if (mPrefsUtil.getBoolean("PENDING_PERMISSION_REMOVAL")) {
            Factory factory = new Factory(this);
            factory.getPermissionUtil().autoRemoveRequestedPermissionsNoLongerNeeded();
        }

        // check if current release artifact is a development version
        BuildVersionUtil.checkForDevelopmentVersion(TelledexDPCApplication.appContext);

        configureWorkManagerLogObservers();
        // The HTTP library is configured before the controllers and push setup, which may start
        // server traffic.
        configureHTTPLibrary();

        // Controllers must exist before configureFirebasePush, because that method triggers job
        // polling through the job step controller.
        initializeControllers();
        configureFirebasePush();

        apOpsUtil.registerWatchForSpecialWifiControlPermission();

        initPeriodicSettingsSyncWorker();

        Logger.info("Checking reset password token...");
        DeviceAdminReceiver.sendCheckResetPasswordToken(TelledexDPCApplication.this);

        // Formats a fixed epoch-millisecond timestamp with the device's default locale and time
        // zone.
        String buildDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date(1731492375260L));
        Logger.info("Build: " + buildDate);
        Logger.info("VersionName: " + HelperUtils.getVersionNameString(this.getApplicationContext()));
        Logger.info("VersionCode: " + HelperUtils.getVersionCodeString(this.getApplicationContext()));
    }

    //endregion Life Cycle methods of Application, configure Logging

    public void reconfigureHTTPLibraryToDefaults() {
        // Re-applies the default client from configureHTTPLibrary, replacing whatever client the
        // networking library was last given.
        Logger.info("Restoring HTTP Library defaults (non-enrollment mode)");
        configureHTTPLibrary();
    }

    public void setIsVisible(boolean visible) {
        // The flag is only stored here and read by isVisible; the application never sets it
        // itself.
        this.isVisible = visible;
    }




    public void showToast(String message, int duration){
        // Uses the static application context set in onCreate, not an activity context.
        ToastUtil.showToastOnUIThread(appContext, message, duration);
    }

    //endregion PublicTelledexDPCApplication interface
}
