/*
 * Runs a chain of checks and setup steps for a device or profile admin, reporting progress,
 * success or an Error through a WorkingEnvironmentCallback. prepareEnvironment stores the callback
 * and options, checks preconditions, and then starts the chain with checkPlayStoreVersion. The
 * chain checks the Play Store version and may update it, then checks the Play Services version and
 * may update it, then removes enroller accounts and finally enables the work account
 * authenticator. Each step calls the next one directly or from an asynchronous callback run on
 * backgroundHandler. Progress climbs from 0.05 to 1.0 along the way.
 */
package com.google.android.apps.work.dpcsupport;

import android.app.ActivityManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Build.VERSION;
import android.os.Build.VERSION_CODES;
import android.os.Handler;
import android.provider.Settings.Global;
import android.util.Log;

import com.google.android.apps.work.dpcsupport.PlayStoreDownloader.DownloadCompleteListener;
import com.google.android.apps.work.dpcsupport.WorkingEnvironmentCallback.Error;
import com.google.android.apps.work.dpcsupport.WorkingEnvironmentCallback.Step;
import com.google.android.gms.common.GoogleApiAvailability;

import java.io.InputStream;
import java.util.Collections;

/** Prepares work environment. */
class EnvironmentPreparer {

  private static final String LOG_TAG = "dpcsupport";
  private static final String PLAY_STORE_PACKAGE_NAME = "com.android.vending";
  private static final String GOOGLE_PLAY_SERVICES_PACKAGE_NAME = "com.google.android.gms";
  private static final String CHROME_PACKAGE_NAME = "com.android.chrome";
  /**
   * A device that reports this system feature skips the DEVICE_PROVISIONED check in
   * prepareEnvironment, as devices on Q or newer do.
   */
  private static final String FEATURE_ARC_DEVICE_MANAGEMENT =
      "org.chromium.arc.device_management";
  /**
   * prepareEnvironment compares this with GoogleApiAvailability.GOOGLE_PLAY_SERVICES_VERSION_CODE,
   * the client library version the app was built against, and fails with FAILED_PRECONDITION when
   * that version is lower.
   */
  private static final int MIN_GMSCORE_SDK_VERSION = 11200000;

  /**
   * Checked by PreconditionsHelper.ensureHasPermissions before any setup work; if any is missing,
   * the run fails with FAILED_PRECONDITION.
   */
  private static final String[] REQUIRED_PERMISSIONS =
      {
        "android.permission.DOWNLOAD_WITHOUT_NOTIFICATION",
        "android.permission.GET_ACCOUNTS",
        "android.permission.MANAGE_ACCOUNTS",
        "android.permission.WRITE_SYNC_SETTINGS",
        "com.google.android.providers.gsf.permission.READ_GSERVICES",
      };

  private final Context context;
  private final ComponentName admin;
  private final Handler backgroundHandler;
  private final DevicePolicyManager devicePolicyManager;
  private final DevicePolicyManagerHelper devicePolicyManagerHelper;
  /**
   * Hard lower bound for Play Services. It is used alongside option.preferredPlayServicesVersion,
   * which is the version an update aims for.
   */
  private final int minPlayServicesVersion;
  private final PhoneskyUpdater phoneskyUpdater;
  private final WorkAccountApiHelper workAccountApiHelper;
  private final DisableEnrollerAccountSyncHelper disableEnrollerAccountSyncHelper;
  private final DisableSystemInstallers disableSystemInstallers;

  /**
   * Both are null until prepareEnvironment sets them, and every step method reads them. Calling
   * checkPlayStoreVersion or any step before prepareEnvironment would dereference null. A second
   * prepareEnvironment call replaces them for any steps still running.
   */
  private WorkingEnvironmentCallback workingEnvironmentCallback;
  private WorkingEnvironmentOptions option;
  private PackageVersionUtils packageVersionUtils;

  /**
   * Builds the default work account, sync and installer helpers; the other constructor lets a
   * caller pass its own.
   */
  EnvironmentPreparer(
      Context context, ComponentName admin, Handler backgroundHandler, int minPlayServicesVersion) {
    this(
        context,
        admin,
        backgroundHandler,
        new WorkAccountApiHelper(context),
        new DisableEnrollerAccountSyncHelper(context),
        new DisableSystemInstallers(context, admin),
        minPlayServicesVersion);
  }

  /**
   * Only the three helper objects and the version floor come from the caller. The policy helper,
   * version utilities and Play Store updater are always created here from the same context and
   * admin.
   */
  EnvironmentPreparer(
      Context context,
      ComponentName admin,
      Handler backgroundHandler,
      WorkAccountApiHelper workAccountApiHelper,
      DisableEnrollerAccountSyncHelper disableEnrollerAccountSyncHelper,
      DisableSystemInstallers disableSystemInstallers,
      int minPlayServicesVersion) {
    this.context = context;
    this.admin = admin;
    this.backgroundHandler = backgroundHandler;
    devicePolicyManager =
        (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
    devicePolicyManagerHelper = new DevicePolicyManagerHelper(context);
    packageVersionUtils = new PackageVersionUtils(context);
    this.workAccountApiHelper = workAccountApiHelper;
    this.disableEnrollerAccountSyncHelper = disableEnrollerAccountSyncHelper;
    this.disableSystemInstallers = disableSystemInstallers;
    this.minPlayServicesVersion = minPlayServicesVersion;
    phoneskyUpdater = new PhoneskyUpdater(admin, context, backgroundHandler);
  }

  /**
   * With the check turned off, jumps straight to 0.7 and account removal. Device or profile owners
   * may update an outdated Play Services. Any other caller can only fail when the installed
   * version is below minPlayServicesVersion.
   */
  private void checkPlayServicesVersion() {
    if (!option.checkPlayServices) {
      updateProgress(0.7f);
      removeEnrollerAccounts();
      return;
    }
    Log.i(
        LOG_TAG,
        ("Ensuring Play Services has required version. Preferred ver: "
            + option.preferredPlayServicesVersion));
    if (devicePolicyManagerHelper.isDeviceOrProfileOwner()) {
      // Up to date means meeting the preferred version and the floor. If it isn't, the update path
      // takes over from 0.45 and is responsible for moving the chain on.
      if (!packageVersionUtils.isPlayServicesUpToDate(
              option.preferredPlayServicesVersion, minPlayServicesVersion)) {
        updateProgress(0.45f);
        updatePlayServices();
        return;
      }
    } else if (!packageVersionUtils.isPlayServicesVersionCompatible(minPlayServicesVersion)) {
      Log.e(LOG_TAG, "Play Services needs to be updated, but cannot update.");
      fail(Error.PLAY_SERVICES_OUTDATED);
      return;
    }
    updateProgress(0.7f);
    removeEnrollerAccounts();
  }

  /**
   * Used after a Play Store install attempt of either outcome. The chain goes on only if the
   * version now installed is compatible; otherwise the run fails with PLAY_SERVICES_OUTDATED.
   */
  private void continueToPlayServicesCheckIfPlayStoreIsCompatible() {
    if (packageVersionUtils.isPlayStoreVersionCompatible()) {
      updateProgress(0.4f);
      checkPlayServicesVersion();
    } else {
      fail(Error.PLAY_SERVICES_OUTDATED);
    }
  }

  /**
   * Fills the 0.05–0.25 progress band. It either hands the whole update to PhoneskyUpdater or
   * downloads the APK itself and passes the stream to installPlayStore.
   */
  private void downloadPlayStore() {
    Log.i(LOG_TAG, "Downloading Play Store.");
    if (option.usePhoneskyUpdater) {
      phoneskyUpdater.updatePhonesky(
          new PhoneskyUpdaterCallback() {
            @Override
            public void onEnd(Step step) {
              workingEnvironmentCallback.onEnd(step);
            }

            @Override
            public void onFailure(Error error) {
              workingEnvironmentCallback.onFailure(error);
            }

            @Override
            public void onProgressChange(float progress) {
              // Maps the updater's 0..1 progress into 0.05..0.25; for example, 0.5 gives 0.05 +
              // 0.1 = 0.15.
              workingEnvironmentCallback.onProgressChange(0.05f + 0.2f * progress);
            }

            @Override
            public void onStart(Step step) {
              workingEnvironmentCallback.onStart(step);
            }

            // A failed update is not fatal here. The chain carries on if the Play Store already
            // installed is still compatible.
            @Override
            public void onUpdateFailure(Error error) {
              Log.i(LOG_TAG, "Play Store install failed. Status code: " + error);
              continueToPlayServicesCheckIfPlayStoreIsCompatible();
            }

            @Override
            public void onUpdateFailure(Error error, Throwable throwable) {
              Log.i(LOG_TAG, "Play Store install failed. Status code: " + error + " throwable: " + throwable);
              continueToPlayServicesCheckIfPlayStoreIsCompatible();
            }

            @Override
            public void onUpdateSuccess() {
              Log.i(LOG_TAG, "Play Store installation complete.");
              updateProgress(0.4f);
              continueToPlayServicesCheckIfPlayStoreIsCompatible();
            }
          },
          option);
      return;
    }
    // Without PhoneskyUpdater the download and the install are separate steps. Download progress
    // uses the same 0.05–0.25 mapping as above.
    new PlayStoreDownloader(context, backgroundHandler)
        .downloadPlayStore(new DownloadCompleteListener() {
          @Override
          public void onComplete(InputStream apkInputStream) {
            Log.i(LOG_TAG, "Play Store download complete.");
            updateProgress(0.25f);
            installPlayStore(apkInputStream);
          }

          @Override
          public void onFailure(Error error) {
            Log.i(LOG_TAG, "Play Store download failed.");
            // A failed download is tolerated when the current Play Store is already compatible.
            // Otherwise the download's own Error is reported, not PLAY_STORE_OUTDATED.
            if (packageVersionUtils.isPlayStoreVersionCompatible()) {
              updateProgress(0.4f);
              checkPlayServicesVersion();
            } else {
              fail(error);
            }
          }

          @Override
          public void onProgressChange(float progress) {
            updateProgress(0.05f + 0.2f * progress);
          }
        });
  }

  /**
   * Last step of the chain. When the option is off, it reports success without setting progress to
   * 1.0.
   */
  private void enableWorkAccountAuthenticator() {
    if (!option.enableWorkAccountAuthenticator) {
      success();
      return;
    }
    Log.i(LOG_TAG, "Enabling work account authenticator.");
    // A null result means the authenticator was enabled; any non-null Error ends the run with that
    // error.
    Error error =
        new WorkAccountAuthenticatorEnabler(
                context, admin, devicePolicyManagerHelper, workAccountApiHelper)
            .enableWorkAuthenticator();
    if (error == null) {
      updateProgress(1.0f);
      success();
    } else {
      fail(error);
    }
  }

  private void fail(Error error) {
    workingEnvironmentCallback.onFailure(error);
  }

  private void fail(Error error, Throwable throwable) {
    workingEnvironmentCallback.onFailure(error, throwable);
  }

  /**
   * Installs the downloaded APK. Only onStart, onEnd and the update outcome callbacks are
   * forwarded; both the success and failure outcomes go on to the compatibility check.
   */
  private void installPlayStore(InputStream apkInputStream) {
    Log.i(LOG_TAG, "Installing Play Store.");
    PlayStoreInstaller playStoreInstaller =
        new PlayStoreInstaller(context, admin, backgroundHandler);
    playStoreInstaller.installPlayStore(
        apkInputStream,
        new PhoneskyUpdaterCallback() {
          @Override
          public void onEnd(Step step) {
            workingEnvironmentCallback.onEnd(step);
          }

          @Override
          public void onFailure(Error error) {}

          @Override
          public void onProgressChange(float progress) {}

          @Override
          public void onStart(Step step) {
            workingEnvironmentCallback.onStart(step);
          }

          @Override
          public void onUpdateFailure(Error error) {
            Log.i(LOG_TAG, "Play Store install failed.");
            continueToPlayServicesCheckIfPlayStoreIsCompatible();
          }

          @Override
          public void onUpdateFailure(Error error, Throwable throwable) {
            Log.i(LOG_TAG, "Play Store install failed.");
            continueToPlayServicesCheckIfPlayStoreIsCompatible();
          }

          @Override
          public void onUpdateSuccess() {
            Log.i(LOG_TAG, "Play Store installation complete.");
            updateProgress(0.4f);
            continueToPlayServicesCheckIfPlayStoreIsCompatible();
          }
        });
  }

  private boolean isDeviceProvisioned() {
    // A missing setting reads as 0, so the device counts as unprovisioned.
    return Global.getInt(context.getContentResolver(), Global.DEVICE_PROVISIONED, 0) == 1;
  }

  /**
   * Stops a running Play Store process, but only when this app is profile owner. It prefers
   * killBackgroundProcesses if that permission is granted, and otherwise hides and unhides the
   * package.
   */
  private void killPlayIfNecessary() {
    if (!devicePolicyManagerHelper.isProfileOwner()) {
      return;
    }
    if (context.checkCallingOrSelfPermission(android.Manifest.permission.KILL_BACKGROUND_PROCESSES)
        == PackageManager.PERMISSION_GRANTED) {
      Log.i(LOG_TAG, "Trying to kill Play app using killBackgroundProcesses.");
      ActivityManager activityManager =
          (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
      activityManager.killBackgroundProcesses(PLAY_STORE_PACKAGE_NAME);
    } else {
      Log.i(LOG_TAG, "Missing KILL_BACKGROUND_PROCESSES, use setApplicationHidden to kill Play");
      // Hiding and then unhiding Play stops its running process.
      devicePolicyManager.setApplicationHidden(admin, PLAY_STORE_PACKAGE_NAME, true);
      devicePolicyManager.setApplicationHidden(admin, PLAY_STORE_PACKAGE_NAME, false);
    }
  }

  /**
   * Only reached after a Play Services update when forcePlayServicesUpdateOnCheckinFailure is set
   * on VANILLA_ICE_CREAM or newer. A successful checkin moves progress to 0.75 before account
   * removal.
   */
  private void playServicesCheckin() {
    CheckinHelper checkinHelper = new CheckinHelper(context, backgroundHandler);
    checkinHelper.ensureCheckinComplete(
        new WorkingEnvironmentCallback() {

          @Override
          public void onFailure(Error error) {
            fail(error);
          }

          @Override
          public void onFailure(Error error, Throwable throwable) {
            fail(error, throwable);
          }

          @Override
          public void onSuccess() {
            updateProgress(0.75f);
            removeEnrollerAccounts();
          }
        });
  }

  /**
   * Accounts are removed only for a device owner or an organization-owned managed profile. Other
   * callers skip ahead to 0.8 and the authenticator step.
   */
  private void removeEnrollerAccounts() {
    if (!devicePolicyManagerHelper.isDeviceOwner()
        && !devicePolicyManagerHelper.isOrganizationOwnedDeviceWithManagedProfile()) {
      updateProgress(0.8f);
      enableWorkAccountAuthenticator();
      return;
    }
    Log.i(LOG_TAG, "Removing enroller accounts.");
    EnrollerAccountRemover enrollerAccountRemover = new EnrollerAccountRemover(context);
    if (enrollerAccountRemover.removeEnrollerAccounts()) {
      updateProgress(0.8f);
      enableWorkAccountAuthenticator();
    } else {
      fail(Error.FAILED_TO_REMOVE_ENROLLER_ACCOUNT);
    }
  }

  private void success() {
    workingEnvironmentCallback.onSuccess();
  }

  /**
   * Makes sure checkin has completed before scheduling the Play Services update. If checkin fails
   * but the installed version is still compatible, the update is skipped. If it is incompatible,
   * the update is forced only with forcePlayServicesUpdateOnCheckinFailure on VANILLA_ICE_CREAM or
   * newer.
   */
  private void updatePlayServices() {
    // Runs after the scheduled update ends. A failed update is still accepted if the installed
    // version meets minPlayServicesVersion.
    final WorkingEnvironmentCallback updateCompleteCallback =
        new WorkingEnvironmentCallback() {
          @Override
          public void onFailure(Error error) {
            if (packageVersionUtils.isPlayServicesVersionCompatible(minPlayServicesVersion)) {
              updateProgress(0.7f);
              // With the force option on a new enough SDK, checkin is run again after the update
              // before the chain continues.
              if (option.forcePlayServicesUpdateOnCheckinFailure && VERSION.SDK_INT >= VERSION_CODES.VANILLA_ICE_CREAM) {
                playServicesCheckin();
              } else {
                removeEnrollerAccounts();
              }
            } else {
              fail(error);
            }
          }

          @Override
          public void onProgressChange(float progress) {
            // Maps update progress into 0.45..0.70; for example, 0.5 gives 0.45 + 0.125 = 0.575.
            updateProgress(0.45f + 0.25f * progress);
          }

          @Override
          public void onSuccess() {
            updateProgress(0.7f);
            if (option.forcePlayServicesUpdateOnCheckinFailure && VERSION.SDK_INT >= VERSION_CODES.VANILLA_ICE_CREAM) {
              playServicesCheckin();
            } else {
              removeEnrollerAccounts();
            }
          }
        };
    CheckinHelper checkinHelper = new CheckinHelper(context, backgroundHandler);
    checkinHelper.ensureCheckinComplete(
        new WorkingEnvironmentCallback() {

          @Override
          public void onFailure(Error error) {
            if (packageVersionUtils.isPlayServicesVersionCompatible(minPlayServicesVersion)) {
              updateProgress(0.7f);
              removeEnrollerAccounts();
            } else if (option.forcePlayServicesUpdateOnCheckinFailure && VERSION.SDK_INT >= VERSION_CODES.VANILLA_ICE_CREAM) {
              killPlayIfNecessary();
              Log.i(LOG_TAG, "Updating Play Services.");
              PackageUpdateScheduler playServicesUpdater =
                  new PackageUpdateScheduler(context, backgroundHandler);
              playServicesUpdater.updatePackage(
                  updateCompleteCallback,
                  GOOGLE_PLAY_SERVICES_PACKAGE_NAME,
                  option);
            } else {
              fail(error);
            }
          }

          @Override
          public void onFailure(Error error, Throwable throwable) {
            // The throwable is dropped, and both failure forms follow the same rules.
            onFailure(error);
          }

          @Override
          public void onSuccess() {
            // Stopping a running Play Store process first is done only for a profile owner, inside
            // killPlayIfNecessary.
            killPlayIfNecessary();
            Log.i(LOG_TAG, "Updating Play Services.");
            PackageUpdateScheduler playServicesUpdater =
                new PackageUpdateScheduler(context, backgroundHandler);
            playServicesUpdater.updatePackage(
                updateCompleteCallback,
                GOOGLE_PLAY_SERVICES_PACKAGE_NAME,
                option);
          }
        });
  }

  private void updateProgress(float progress) {
    workingEnvironmentCallback.onProgressChange(progress);
  }

  /**
   * True when the package manager reports the FEATURE_ARC_DEVICE_MANAGEMENT system feature.
   */
  private boolean useArcPlusPlusDeviceManagement() {
    PackageManager packageManager = context.getPackageManager();
    return packageManager.hasSystemFeature(FEATURE_ARC_DEVICE_MANAGEMENT);
  }

  /**
   * Only a device owner may update the Play Store, and only when it is below
   * option.preferredPlayStoreVersion. Any other caller just needs a compatible version or fails
   * with PLAY_STORE_OUTDATED.
   */
  void checkPlayStoreVersion() {
    Log.i(LOG_TAG, "Ensuring Play Store has required version.");
    if (devicePolicyManagerHelper.isDeviceOwner()) {
      Log.i(LOG_TAG, "Checking preferred version: " + option.preferredPlayStoreVersion);
      if (!packageVersionUtils.isPlayStoreUpToDate(option.preferredPlayStoreVersion)) {
        updateProgress(0.05f);
        downloadPlayStore();
      } else {
        updateProgress(0.4f);
        checkPlayServicesVersion();
      }
    } else if (!packageVersionUtils.isPlayStoreVersionCompatible()) {
      Log.e(LOG_TAG, "Play Store needs to be updated, but cannot update.");
      fail(Error.PLAY_STORE_OUTDATED);
    } else {
      updateProgress(0.4f);
      checkPlayServicesVersion();
    }
  }

  /**
   * Entry point. The callback and options must be stored first because every later step reads
   * them. Checks run in this order: Play Store installed, Play Services installed, provisioning,
   * manifest permissions, client library version. The first failure reports an Error and returns
   * without touching the device.
   */
  void prepareEnvironment(
      WorkingEnvironmentCallback workingEnvironmentCallback, WorkingEnvironmentOptions options) {
    this.workingEnvironmentCallback = workingEnvironmentCallback;
    this.option = options;
    if (!packageVersionUtils.isPlayStoreInstalled()) {
      fail(Error.PLAY_STORE_NOT_FOUND);
      return;
    }
    if (!packageVersionUtils.isPlayServicesInstalled()) {
      fail(Error.PLAY_SERVICES_NOT_FOUND);
      return;
    }
    // For example, on SDK 28 without the ARC feature and with DEVICE_PROVISIONED at 0, the run
    // fails with FAILED_PRECONDITION.
    boolean isNpcOrArc = VERSION.SDK_INT >= VERSION_CODES.Q || useArcPlusPlusDeviceManagement();
    if (!(isNpcOrArc || isDeviceProvisioned())) {
      Log.e(LOG_TAG, "SetupWizard is still running. Please wait for onProfileProvisioningComplete"
              + " before calling");
      fail(Error.FAILED_PRECONDITION, new IllegalStateException("SetupWizard is still running."));
      return;
    }
    PreconditionsHelper preconditionsHelper =
        new PreconditionsHelper(context, admin, devicePolicyManagerHelper);
    if (!preconditionsHelper.ensureHasPermissions(REQUIRED_PERMISSIONS)) {
      Log.e(LOG_TAG, "Must have expected permissions in manifest for provisioning.");
      fail(
          Error.FAILED_PRECONDITION,
          new IllegalStateException(
              "Must have expected permissions in manifest for provisioning."));
      return;
    }
    if (GoogleApiAvailability.GOOGLE_PLAY_SERVICES_VERSION_CODE < MIN_GMSCORE_SDK_VERSION) {
      Log.e(LOG_TAG, "Must have gmscore sdk version at least " + MIN_GMSCORE_SDK_VERSION);
      fail(
          Error.FAILED_PRECONDITION,
          new IllegalStateException(
              "Must have gmscore sdk version at least " + MIN_GMSCORE_SDK_VERSION));
      return;
    }
    // Applies only to a profile owner on O. MATCH_UNINSTALLED_PACKAGES lets the lookup find the
    // package even when it is not installed for this user.
    if (VERSION.SDK_INT == VERSION_CODES.O && devicePolicyManagerHelper.isProfileOwner()) {
      try {
        PackageInfo packageInfo =
            context.getPackageManager().getPackageInfo(CHROME_PACKAGE_NAME, PackageManager.MATCH_UNINSTALLED_PACKAGES);
        // A clear FLAG_INSTALLED bit means the package is not installed for this user, so it is
        // enabled again as a system app before uninstall is blocked.
        boolean chromeDisabled = (packageInfo.applicationInfo.flags
                & ApplicationInfo.FLAG_INSTALLED) == 0;
        if (chromeDisabled) {
          Log.i(LOG_TAG, "Enabling Chrome");
          devicePolicyManager.enableSystemApp(admin, CHROME_PACKAGE_NAME);
        }
        Log.i(LOG_TAG, "Prevent uninstall of Chrome");
        devicePolicyManager.setUninstallBlocked(admin, CHROME_PACKAGE_NAME, true);
      } catch (NameNotFoundException e) {
        Log.w(LOG_TAG, "Chrome not found.", e);
      }
    }
    disableEnrollerAccountSyncHelper.disableSyncIfNecessary();
    // The installer cleanup is given an empty list and runs only when this app is a profile or
    // device owner.
    if (devicePolicyManagerHelper.isProfileOwner() || devicePolicyManagerHelper.isDeviceOwner()) {
      disableSystemInstallers.cleanUpBlacklistedInstallers(Collections.emptyList());
    }
    // Starts the asynchronous chain. Results arrive through workingEnvironmentCallback, not
    // through a return value.
    checkPlayStoreVersion();
  }
}
