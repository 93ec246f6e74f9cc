/*
 * Handles Messages that ask for application restrictions to be set for a package through an admin
 * component. The static enable method saves that admin as a flattened string in private
 * SharedPreferences. An unset admin is how the proxy reads as disabled. handleMessage reloads the
 * admin for each message, checks that the sending UID belongs to the Play Store package signed
 * with a known key, applies the Bundle through DevicePolicyManager, and can notify the target
 * package by broadcast.
 */
package com.google.android.apps.work.dpcsupport;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.Signature;
import android.os.Build;
import android.os.Build.VERSION;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.util.Arrays;

/** Handler to proxy the Play Store to set managed configurations. */
class ManagedConfigurationsProxyHandler extends Handler {
  private static final String LOG_TAG = "dpcsupport";
  private static final String PLAY_STORE_PACKAGE_NAME = "com.android.vending";
  private static final String ACTION_USER_APPLICATION_RESTRICTIONS_CHANGED =
      "com.android.vending.APPLICATION_RESTRICTIONS_CHANGED";
  /**
   * The preferences file name and key that link enable with getAdminComponent. Changing either one
   * makes a previously enabled proxy read as disabled.
   */
  private static final String PREF_NAME =
      "com.google.android.apps.work.dpcsupport.ManagedConfigurationsProxyHandler";
  private static final String ADMIN_COMPONENT_PREF_KEY = "managed_configurations_admin_component";

  private final Context context;

  ManagedConfigurationsProxyHandler(Context context) {
    this.context = context;
  }

  /**
   * Enables the proxy to set managed configurations through the given admin component.
   *
   * @param context Context.
   * @param admin Admin component to set application restrictions.
   */
  static void enable(Context context, ComponentName admin) {
    // The admin is stored, not kept in a field, so later handler instances in this process read it
    // back. commit writes it synchronously before the log line.
    saveAdminComponent(context, admin.flattenToString());
    Log.i(LOG_TAG, "Enabled application restrictions proxy.");
  }

  private ComponentName getAdminComponent() {
    String adminString =
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
            .getString(ADMIN_COMPONENT_PREF_KEY, null);
    // unflattenFromString reverses flattenToString from enable. A missing entry yields null, and
    // handleMessage treats null as disabled.
    return adminString != null ? ComponentName.unflattenFromString(adminString) : null;
  }

  /**
   * Two checks must both pass. First, one of the packages sharing callingUid must be the Play
   * Store. Second, the installed Play Store must carry a signature equal to the release key or the
   * debug key in Constants.
   */
  private boolean isCallerPlayStore(int callingUid) {
    boolean callerIsPlayStore = false;
    String callerPackageName = null;
    PackageManager packageManager = context.getPackageManager();
    String[] callerPackages = packageManager.getPackagesForUid(callingUid);
    // A UID with no packages gives null here and is treated as not the Play Store.
    if (callerPackages != null) {
      for (String packageName : callerPackages) {
        if (packageName.equals(PLAY_STORE_PACKAGE_NAME)) {
          callerIsPlayStore = true;
        }
      }
    }
    if (!callerIsPlayStore) {
      callerPackageName = Arrays.toString(callerPackages);
      Log.w(LOG_TAG, "Proxy caller " + callerPackageName + " is not Play Store.");
      return /* callerIsPlayStore= */ false;
    }
    // Check that the Play Store package has the expected signature.
    boolean playStoreSignatureMatched = false;
    Signature[] signatures;
    try {
      // From P onward, the signing certificate history is checked, so any certificate in that
      // history can match; older SDKs use the plain signatures array.
      if (VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        PackageInfo packageInfo =
            packageManager.getPackageInfo(PLAY_STORE_PACKAGE_NAME, PackageManager.GET_SIGNING_CERTIFICATES);
        signatures = packageInfo.signingInfo.getSigningCertificateHistory();
      } else {
        PackageInfo packageInfo =
            packageManager.getPackageInfo(PLAY_STORE_PACKAGE_NAME, PackageManager.GET_SIGNATURES);
        signatures = packageInfo.signatures;
      }
    } catch (NameNotFoundException ex) {
      // A missing Play Store package throws an unchecked exception out of handleMessage instead of
      // returning false.
      throw new IllegalStateException("Play Store signature not found.");
    }
    for (Signature signature : signatures) {
      if (signature.equals(Constants.PLAY_STORE_RELEASE_KEY)
          || signature.equals(Constants.PLAY_STORE_DEBUG_KEY)) {
        playStoreSignatureMatched = true;
        break;
      }
    }
    if (!playStoreSignatureMatched) {
      Log.w(LOG_TAG, "Play Store signature doesn't match.");
      return /* callerIsPlayStore= */ false;
    }
    return /* callerIsPlayStore= */ true;
  }

  private static void saveAdminComponent(Context context, String adminComponent) {
    context
        .getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        .edit()
        .putString(ADMIN_COMPONENT_PREF_KEY, adminComponent)
        .commit();
  }

  /**
   * The intent is limited to the target package. FLAG_INCLUDE_STOPPED_PACKAGES lets it reach that
   * package even when the package is in the stopped state.
   */
  private void sendApplicationRestrictionsBroadcast(String packageName) {
    Intent intent = new Intent();
    intent.setPackage(packageName);
    intent.setAction(ACTION_USER_APPLICATION_RESTRICTIONS_CHANGED);
    intent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
    context.sendBroadcast(intent);
  }

  private void setApplicationRestrictions(
      ComponentName admin, String packageName, Bundle applicationRestrictions) {
    // Bundle getters return null for missing keys, so a message without packageName or
    // applicationRestrictions throws from handleMessage.
    if (packageName == null) {
      throw new IllegalArgumentException("packageName cannot be null.");
    }
    if (applicationRestrictions == null) {
      throw new IllegalArgumentException("applicationRestrictions bundle cannot be null.");
    }
    DevicePolicyManager devicePolicyManager =
        (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
    devicePolicyManager.setApplicationRestrictions(admin, packageName, applicationRestrictions);
    Log.i(LOG_TAG, "Application restrictions set for package " + packageName);
  }

  @Override
  public void handleMessage(Message msg) {
    // Every message first checks that the proxy is enabled and that the sender is verified. Only
    // then is any data read from the message.
    ComponentName admin = getAdminComponent();
    if (admin == null) {
      Log.w(LOG_TAG, "Application restrictions proxy is disabled.");
      return;
    }
    // sendingUid identifies the sender of the Message; a sender failing the Play Store checks is
    // dropped with only a log line.
    if (!isCallerPlayStore(msg.sendingUid)) {
      return;
    }
    String packageName = msg.getData().getString("packageName");
    Bundle applicationRestrictions = msg.getData().getBundle("applicationRestrictions");
    setApplicationRestrictions(admin, packageName, applicationRestrictions);
    // A missing sendBroadcast key reads as false, so no broadcast is sent.
    if (msg.getData().getBoolean("sendBroadcast")) {
      sendApplicationRestrictionsBroadcast(packageName);
    }
  }
}
