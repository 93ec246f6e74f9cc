/*
 * Checks that the Play Store and Play services are present and that this app's own preconditions
 * hold. When the Play Store reports being stuck, it removes the Play Store's updates and, for a
 * device owner, downloads and installs a newer Play Store. Each step is asynchronous: the
 * uninstaller, downloader and installer call back into this class, which chains to the next step
 * and relays progress, success or failure to the one WorkingEnvironmentCallback it was built with.
 * Progress rises through 0.02, 0.05, a 0.05 to 0.25 band during download, 0.25, and finally 0.40.
 * Instances come from newInstance or the Builder, which insists every dependency is set.
 */
package com.google.android.apps.work.dpcsupport;

import android.content.ComponentName;
import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.google.android.gms.common.GoogleApiAvailability;

import java.io.InputStream;

/**
 * Handles restoring the Play Store:
 *
 * <ol>
 *     <li>Uninstall Play Store updates if the Play Store is stuck.</li>
 *     <li>Download the Play Store if the installed one is not up to date.</li>
 *     <li>Install the downloaded Play Store.</li>
 * </ol>
 */
final class PlayStoreRestorer {
    private static final String TAG = "dpcsupport";
    /**
     * Version threshold handed to isPlayStoreUpToDate; only the device-owner path compares against
     * it, since only that path goes on to replace the Play Store.
     */
    private static final int PREFERRED_PLAY_STORE_VERSION = 80711100;
    /**
     * Permissions that must be declared in this app's manifest; restorePlayStore fails with
     * FAILED_PRECONDITION before any Play Store work if PreconditionsHelper cannot confirm them.
     */
    private static final String[] REQUIRED_PERMISSIONS =
        {"android.permission.DOWNLOAD_WITHOUT_NOTIFICATION"};
    private final Context context;
    private final ComponentName admin;
    private final Handler backgroundHandler;
    private final DevicePolicyManagerHelper devicePolicyManagerHelper;
    private final PackageVersionUtils packageVersionUtils;
    /**
     * Receives every progress, success and failure report; fail, success and updateProgress each
     * forward straight to it.
     */
    private WorkingEnvironmentCallback workingEnvironmentCallback;

    private PlayStoreRestorer(Context context, ComponentName admin, Handler backgroundHandler,
            WorkingEnvironmentCallback workingEnvironmentCallback,
            DevicePolicyManagerHelper devicePolicyManagerHelper,
            PackageVersionUtils packageVersionUtils) {
        this.context = context;
        this.admin = admin;
        this.backgroundHandler = backgroundHandler;
        this.workingEnvironmentCallback = workingEnvironmentCallback;
        this.devicePolicyManagerHelper = devicePolicyManagerHelper;
        this.packageVersionUtils = packageVersionUtils;
    }

    /**
     * Reached only after Play Store updates were uninstalled. A device owner whose Play Store is
     * below the preferred version goes on to download and install, and success is then reported
     * from the install callback instead of here. A non-owner cannot replace the Play Store, so it
     * only checks compatibility and fails with PLAY_STORE_OUTDATED if that check fails. Every
     * other outcome falls through to 0.40 progress and success.
     */
    private void checkPlayStoreVersion() {
        Log.i(TAG, "Ensuring Play Store has required version.");
        if (devicePolicyManagerHelper.isDeviceOwner()) {
            Log.i(TAG, "Checking preferred version: " + PREFERRED_PLAY_STORE_VERSION);
            if (!packageVersionUtils.isPlayStoreUpToDate(PREFERRED_PLAY_STORE_VERSION)) {
                updateProgress(0.05f);
                downloadPlayStore();
                return;
            }
        } else {
            if (!packageVersionUtils.isPlayStoreVersionCompatible()) {
                Log.e(TAG, "Play Store needs to be updated, but cannot update.");
                fail(WorkingEnvironmentCallback.Error.PLAY_STORE_OUTDATED);
                return;
            }
        }
        updateProgress(0.40f);
        success();
    }

    /**
     * A new PlayStoreDownloader is made for each call and works through the background handler.
     * Its listener drives the rest of the flow: onComplete passes the stream to installPlayStore,
     * and onFailure ends the flow with the downloader's status.
     */
    private void downloadPlayStore() {
        Log.i(TAG, "Downloading Play Store.");
        PlayStoreDownloader playStoreDownloader =
                new PlayStoreDownloader(context, backgroundHandler);
        playStoreDownloader.downloadPlayStore(
                new PlayStoreDownloader.DownloadCompleteListener() {
                    @Override
                    public void onComplete(InputStream inputStream) {
                        Log.i(TAG, "Play Store download complete.");
                        updateProgress(0.25f);
                        installPlayStore(inputStream);
                    }

                    @Override
                    public void onFailure(WorkingEnvironmentCallback.Error status) {
                        Log.i(TAG, "Play Store download failed.");
                        // If the installed Play Store is compatible, report the progress
                        // before failing.
                        if (packageVersionUtils.isPlayStoreVersionCompatible()) {
                            updateProgress(0.40f);
                        }
                        fail(status);
                    }

                    @Override
                    public void onProgressChange(float percentComplete) {
                        // Maps download progress into the band between the 0.05 set before
                        // downloading and the 0.25 set on completion. If percentComplete runs from
                        // 0 to 1, then 0.5 gives 0.05 + 0.10 = 0.15.
                        updateProgress(0.05f + percentComplete * 0.20f);
                    }
                });
    }

    private void fail(WorkingEnvironmentCallback.Error status) {
        workingEnvironmentCallback.onFailure(status);
    }

    private void fail(WorkingEnvironmentCallback.Error status, Throwable throwable) {
        workingEnvironmentCallback.onFailure(status, throwable);
    }

    /**
     * Only the onUpdate* callbacks act. onUpdateSuccess finishes the whole restore at 0.40
     * progress, and each onUpdateFailure overload forwards its status, and its throwable when
     * given, to fail. The step-level callbacks are left empty, so the installer's own step
     * progress is not relayed.
     */
    private void installPlayStore(InputStream inputStream) {
        Log.i(TAG, "Installing Play Store.");
        PlayStoreInstaller playStoreInstaller =
                new PlayStoreInstaller(context, admin, backgroundHandler);
        playStoreInstaller.installPlayStore(inputStream, new PhoneskyUpdaterCallback() {
            @Override
            public void onEnd(WorkingEnvironmentCallback.Step step) {
            }

            @Override
            public void onFailure(WorkingEnvironmentCallback.Error error) {
            }

            @Override
            public void onProgressChange(float percentComplete) {
            }

            @Override
            public void onStart(WorkingEnvironmentCallback.Step step) {
            }

            @Override
            public void onUpdateFailure(WorkingEnvironmentCallback.Error status) {
                Log.e(TAG, "Play Store install failed. Status code: " + status);
                fail(status);
            }

            @Override
            public void onUpdateFailure(WorkingEnvironmentCallback.Error status, Throwable throwable) {
                Log.e(TAG, "Play Store install failed. Status code: " + status, throwable);
                fail(status, throwable);
            }

            @Override
            public void onUpdateSuccess() {
                Log.i(TAG, "Play Store installation complete.");
                updateProgress(0.40f);
                success();
            }
        });
    }

    /**
     * Builds both helpers from the same context, so callers supply only the four outward
     * dependencies; build still throws IllegalArgumentException if any of those is null.
     */
    static PlayStoreRestorer newInstance(Context context, ComponentName admin,
            Handler backgroundHandler, WorkingEnvironmentCallback workingEnvironmentCallback) {
        return new Builder()
                .setContext(context)
                .setAdmin(admin)
                .setBackgroundHandler(backgroundHandler)
                .setWorkingEnvironmentCallback(workingEnvironmentCallback)
                .setDevicePolicyManagerHelper(new DevicePolicyManagerHelper(context))
                .setPackageVersionUtils(new PackageVersionUtils(context))
                .build();
    }

    private void success() {
        workingEnvironmentCallback.onSuccess();
    }

    /**
     * Only a device owner may remove Play Store updates; any other caller fails at once with
     * PLAY_STORE_UNINSTALL_NOT_POSSIBLE. On success, progress goes to 0.02 and the version check
     * follows. Any uninstaller error is passed on unchanged, after an extra warning when it is the
     * not-possible case.
     */
    private void uninstallPlayStore() {
        if (devicePolicyManagerHelper.isDeviceOwner()) {
            Log.i(TAG, "Uninstalling Play Store updates.");
            PlayStoreUninstaller playStoreUninstaller =
                    new PlayStoreUninstaller(context, admin, backgroundHandler);
            playStoreUninstaller.uninstallPlayStore(new WorkingEnvironmentCallback() {
                @Override
                public void onFailure(WorkingEnvironmentCallback.Error error) {
                    if (error.equals(WorkingEnvironmentCallback.Error.PLAY_STORE_UNINSTALL_NOT_POSSIBLE)) {
                        Log.w(TAG, "Play Store uninstall not possible.");
                    }
                    fail(error);

                }

                @Override
                public void onSuccess() {
                    Log.i(TAG, "Play Store uninstallation complete.");
                    updateProgress(0.02f);
                    checkPlayStoreVersion();
                }
            });
            return;
        }
        fail(WorkingEnvironmentCallback.Error.PLAY_STORE_UNINSTALL_NOT_POSSIBLE);
    }

    private void updateProgress(float progress) {
        workingEnvironmentCallback.onProgressChange(progress);
    }

    /**
     * Entry point. Checks run in a fixed order, and any failure ends the call with a single
     * onFailure: Play Store present, Play services present, manifest permissions, then the linked
     * Play services SDK version. Only a stuck Play Store triggers the uninstall, version check and
     * possible download chain; otherwise success is reported with no progress updates.
     */
    void restorePlayStore() {
        if (!packageVersionUtils.isPlayStoreInstalled()) {
            fail(WorkingEnvironmentCallback.Error.PLAY_STORE_NOT_FOUND);
            return;
        }

        if (!packageVersionUtils.isPlayServicesInstalled()) {
            fail(WorkingEnvironmentCallback.Error.PLAY_SERVICES_NOT_FOUND);
            return;
        }

        PreconditionsHelper preconditionsHelper = new PreconditionsHelper(context, admin, devicePolicyManagerHelper);
        if (!preconditionsHelper.ensureHasPermissions(REQUIRED_PERMISSIONS)) {
            String message = "Must have expected permissions in manifest for provisioning.";
            Log.e(TAG, message);
            fail(WorkingEnvironmentCallback.Error.FAILED_PRECONDITION, new IllegalStateException(message));
            return;
        }

        // GOOGLE_PLAY_SERVICES_VERSION_CODE is a constant of the linked client library, so this
        // checks the SDK the app was built against, not the Play services version installed on the
        // device.
        if (GoogleApiAvailability.GOOGLE_PLAY_SERVICES_VERSION_CODE < 11200000) {
            String message = "Must have gmscore sdk version at least 11200000";
            Log.e(TAG, message);
            fail(WorkingEnvironmentCallback.Error.FAILED_PRECONDITION, new IllegalStateException(message));
            return;
        }

        if (packageVersionUtils.isPlayStoreStuck()) {
            uninstallPlayStore();
        } else {
            success();
        }
    }

    /**
     * Collects the six dependencies; its constructor is private, so outside this file instances
     * come from newInstance.
     */
    static class Builder {
        private ComponentName admin;
        private Handler backgroundHandler;
        private Context context;
        private DevicePolicyManagerHelper devicePolicyManagerHelper;
        private PackageVersionUtils packageVersionUtils;
        private WorkingEnvironmentCallback workingEnvironmentCallback;

        private Builder() {
        }

        /**
         * Checks the fields in declaration order and throws IllegalArgumentException naming the
         * first one left null. The setters may be called in any order, and the last value set
         * wins.
         */
        public PlayStoreRestorer build() {
            if (context == null) {
                throw new IllegalArgumentException("Context must be set before building.");
            }
            if (admin == null) {
                throw new IllegalArgumentException("Admin must be set before building.");
            }
            if (backgroundHandler == null) {
                throw new IllegalArgumentException("BackgroundHandler must be set before building.");
            }
            if (workingEnvironmentCallback == null) {
                throw new IllegalArgumentException("WorkingEnvironmentCallback must be set before building.");
            }
            if (devicePolicyManagerHelper == null) {
                throw new IllegalArgumentException("DevicePolicyManagerHelper must be set before building.");
            }
            if (packageVersionUtils == null) {
                throw new IllegalArgumentException("PackageVersionUtils must be set before building.");
            }
            return new PlayStoreRestorer(
                    context,
                    admin,
                    backgroundHandler,
                    workingEnvironmentCallback,
                    devicePolicyManagerHelper,
                    packageVersionUtils);
        }

        Builder setAdmin(ComponentName admin) {
            this.admin = admin;
            return this;
        }

        Builder setBackgroundHandler(Handler backgroundHandler) {
            this.backgroundHandler = backgroundHandler;
            return this;
        }

        Builder setContext(Context context) {
            this.context = context;
            return this;
        }

        Builder setDevicePolicyManagerHelper(DevicePolicyManagerHelper devicePolicyManagerHelper) {
            this.devicePolicyManagerHelper = devicePolicyManagerHelper;
            return this;
        }

        Builder setPackageVersionUtils(PackageVersionUtils packageVersionUtils) {
            this.packageVersionUtils = packageVersionUtils;
            return this;
        }

        Builder setWorkingEnvironmentCallback(WorkingEnvironmentCallback workingEnvironmentCallback) {
            this.workingEnvironmentCallback = workingEnvironmentCallback;
            return this;
        }
    }
}
