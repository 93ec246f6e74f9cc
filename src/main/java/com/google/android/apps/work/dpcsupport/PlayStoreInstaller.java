package com.google.android.apps.work.dpcsupport;

import static com.google.android.apps.work.dpcsupport.WorkingEnvironmentCallback.Error.PLAY_STORE_INSTALL_FAILED;

import android.app.PendingIntent;
import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageInstaller.SessionParams;
import android.os.Build;
import android.os.Build.VERSION_CODES;
import android.os.Handler;
import android.os.UserManager;
import android.util.Log;

import com.google.android.apps.work.dpcsupport.WorkingEnvironmentCallback.Error;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** Manages the installation of the Play Store app. */
class PlayStoreInstaller extends BroadcastReceiver {

  private final Context context;
  private final ComponentName admin;
  private final Handler backgroundHandler;
  private final PackageInstaller packageInstaller;
  private final UserManager userManager;
  private final DevicePolicyManager devicePolicyManager;

  private PhoneskyUpdaterCallback callback;
  private boolean finished;
  private boolean previousEnsureVerifyAppsSetting;
  private PackageInstaller.Session packageInstallerSession;

  PlayStoreInstaller(Context context, ComponentName admin, Handler backgroundHandler) {
    this.context = context;
    this.admin = admin;
    this.backgroundHandler = backgroundHandler;
    this.devicePolicyManager =
        (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
    this.packageInstaller = context.getPackageManager().getPackageInstaller();
    this.userManager = (UserManager) context.getSystemService(Context.USER_SERVICE);
    this.finished = false;
  }

  /**
   * The session ID is used as the request code, so each session gets its own PendingIntent rather
   * than an earlier one being reused. The intent is limited to this package. FLAG_MUTABLE lets the
   * package installer add EXTRA_STATUS to the intent.
   */
  private IntentSender createIntentSender(Context context, int sessionId) {
    Intent intent = new Intent("PLAY_STORE_UPDATE_COMPLETE");
    intent.setPackage(context.getPackageName());
    PendingIntent pendingIntent =
        PendingIntent.getBroadcast(context, sessionId, intent, PendingIntent.FLAG_MUTABLE);
    return pendingIntent.getIntentSender();
  }

  /**
   * This is synchronized with success(), so only the first outcome unregisters the receiver,
   * restores the restriction and calls back.
   */
  private synchronized void fail(Error error) {
    if (finished) {
      return;
    }
    finished = true;
    context.unregisterReceiver(this);
    resetVerificationPopupSettings();
    callback.onUpdateFailure(error);
  }

  /** Instruct user manager to hide verify consent pop up. */
  private void hideVerifyConsentPopup() {
    // Records the prior state so that resetVerificationPopupSettings() only clears a restriction
    // this class added.
    previousEnsureVerifyAppsSetting =
        userManager.getUserRestrictions().getBoolean(UserManager.ENSURE_VERIFY_APPS, false);
    if (!previousEnsureVerifyAppsSetting) {
      // Only add the restriction if it wasn't already set, so it can be cleared again afterwards.
      devicePolicyManager.addUserRestriction(admin, UserManager.ENSURE_VERIFY_APPS);
    }
  }

  /** Writes the APK into a new install session and commits it. */
  private void installPackage(InputStream playStoreApkInputStream) throws IOException {
    int sessionId;
    OutputStream packageInSession;
    SessionParams params = new SessionParams(SessionParams.MODE_FULL_INSTALL);
    params.setAppPackageName("com.android.vending");
    sessionId = packageInstaller.createSession(params);
    packageInstallerSession = packageInstaller.openSession(sessionId);
    // A length of -1 means the APK size is not known in advance.
    packageInSession = packageInstallerSession.openWrite(
        "dpcsupport", 0, -1);
    // Copy the APK into the session.
    byte[] buffer = new byte[65536];
    while (true) {
      int n = playStoreApkInputStream.read(buffer);
      if (n == -1) {
        break;
      }
      packageInSession.write(buffer, 0, n);
    }
    // Flush the written data before closing packageInSession.
    packageInstallerSession.fsync(packageInSession);
    playStoreApkInputStream.close();
    packageInSession.close();
    // The result arrives as a PLAY_STORE_UPDATE_COMPLETE broadcast, which onReceive handles.
    packageInstallerSession.commit(createIntentSender(context, sessionId));
  }

  /** Reset user manager to enable verify consent pop up if appropriate. */
  private void resetVerificationPopupSettings() {
    // Clears the restriction only when hideVerifyConsentPopup() added it.
    if (!previousEnsureVerifyAppsSetting) {
      devicePolicyManager.clearUserRestriction(admin, UserManager.ENSURE_VERIFY_APPS);
    }
  }

  /** Called when the Play Store install completes normally. */
  private synchronized void success() {
    if (finished) {
      return;
    }
    finished = true;
    Log.i("dpcsupport", "Successfully updated Play Store.");
    context.unregisterReceiver(this);
    resetVerificationPopupSettings();
    callback.onUpdateSuccess();
  }

  /**
   * Installs the Play Store using the Play Store apk input stream. The error code is returned in
   * the callback.
   */
  void installPlayStore(InputStream playStoreApkInputStream, PhoneskyUpdaterCallback callback) {
    this.callback = callback;

    // Register for the result of this install, or for a Play Store update.
    if (Build.VERSION.SDK_INT >= VERSION_CODES.TIRAMISU) {
      // Not exported, because this broadcast comes from this package's own PendingIntent.
      context.registerReceiver(this, new IntentFilter("PLAY_STORE_UPDATE_COMPLETE"),
          Context.RECEIVER_NOT_EXPORTED);
    } else {
      context.registerReceiver(this, new IntentFilter("PLAY_STORE_UPDATE_COMPLETE"));
    }
    // Register for new versions of the Play Store to be installed.
    IntentFilter playStorePackageReplacementIntentFilter =
        new IntentFilter(Intent.ACTION_PACKAGE_REPLACED);
    // Package broadcasts carry a package: URI and only match filters that declare that scheme. The
    // filter covers all packages, and onReceive narrows it to com.android.vending.
    playStorePackageReplacementIntentFilter.addDataScheme("package");
    if (Build.VERSION.SDK_INT >= VERSION_CODES.TIRAMISU) {
      context.registerReceiver(this, playStorePackageReplacementIntentFilter,
          Context.RECEIVER_EXPORTED);
    } else {
      context.registerReceiver(this, playStorePackageReplacementIntentFilter);
    }
    // Hide verification popup.
    hideVerifyConsentPopup();

    try {
      installPackage(playStoreApkInputStream);
    } catch (IOException e) {
      Log.e("dpcsupport", "Failed to install play store apk", e);
      fail(PLAY_STORE_INSTALL_FAILED);
    }
  }

  @Override
  public void onReceive(final Context context, final Intent intent) {
    backgroundHandler.post(
        new Runnable() {

          @Override
          public void run() {
            // && binds tighter than ||, so PLAY_STORE_UPDATE_COMPLETE always matches. A package
            // replacement matches only for com.android.vending.
            if ("PLAY_STORE_UPDATE_COMPLETE".equals(intent.getAction())
                || Intent.ACTION_PACKAGE_REPLACED.equals(intent.getAction())
                        && intent.getData() != null
                        && "com.android.vending".equals(intent.getData().getSchemeSpecificPart())) {
              if (packageInstallerSession != null
                      && Intent.ACTION_PACKAGE_REPLACED.equals(intent.getAction())) {
                // If the Play Store was replaced by another install, the open session is
                // abandoned.
                packageInstallerSession.abandon();
              }
              if ("PLAY_STORE_UPDATE_COMPLETE".equals(intent.getAction())) {
                int status = intent.getIntExtra(
                    PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
                if (status != PackageInstaller.STATUS_SUCCESS
                    && status != PackageInstaller.STATUS_PENDING_USER_ACTION) {
                  Log.e("dpcsupport", "Play Store install session finished with status " + status);
                  fail(PLAY_STORE_INSTALL_FAILED);
                  return;
                }
              }
              // success() is guarded, so a second matching broadcast does nothing.
              success();
            }
          }
        });
  }
}
