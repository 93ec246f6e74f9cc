/*
 * Reads and applies password, lock-screen and keyguard policy through the Android
 * DevicePolicyManager for the DPC admin component, and reports current policy as string key/value
 * pairs. The getters fill a caller-supplied map: for a profile owner they run twice, once on the
 * profile and once on the parent profile with a prefixed key set. The installers take server
 * configuration objects and switch on the security device option to decide which keyguard,
 * password and generic settings to write. The mutable currentMode field and the swappable mDPM
 * field are shared by nearly every method, so callers set the mode and pick the controller (own or
 * parent) before installing or checking anything.
 */
package com.telledex.dpc.controller.logic;

import static android.app.admin.DevicePolicyManager.KEYGUARD_DISABLE_FEATURES_NONE;
import static android.app.admin.DevicePolicyManager.PASSWORD_COMPLEXITY_HIGH;
import static android.app.admin.DevicePolicyManager.PASSWORD_COMPLEXITY_LOW;
import static android.app.admin.DevicePolicyManager.PASSWORD_COMPLEXITY_MEDIUM;
import static android.app.admin.DevicePolicyManager.PASSWORD_COMPLEXITY_NONE;
import static android.app.admin.DevicePolicyManager.PASSWORD_QUALITY_ALPHABETIC;
import static android.app.admin.DevicePolicyManager.PASSWORD_QUALITY_ALPHANUMERIC;
import static android.app.admin.DevicePolicyManager.PASSWORD_QUALITY_BIOMETRIC_WEAK;
import static android.app.admin.DevicePolicyManager.PASSWORD_QUALITY_COMPLEX;
import static android.app.admin.DevicePolicyManager.PASSWORD_QUALITY_NUMERIC;
import static android.app.admin.DevicePolicyManager.PASSWORD_QUALITY_NUMERIC_COMPLEX;
import static android.app.admin.DevicePolicyManager.PASSWORD_QUALITY_SOMETHING;
import static android.app.admin.DevicePolicyManager.PASSWORD_QUALITY_UNSPECIFIED;

import android.annotation.TargetApi;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;

import com.telledex.dpc.DeviceAdminReceiver;
import com.telledex.dpc.common.BuildVersionUtil;
import com.telledex.dpc.common.Factory;
import com.telledex.dpc.common.IPreferencesUtil;
import com.telledex.dpc.common.ProvisioningStateUtil;
import com.telledex.dpc.common.Util;
import com.telledex.dpc.controller.controllerutility.PasswordComplexityUtility;
import com.telledex.dpc.controller.controllerutility.PasswordQualityUtility;
import com.telledex.dpc.controller.controllerutility.PolicyUtility;
import com.telledex.dpc.rest.DataTransferObjects.AndroidEnterpriseSecuritySpecificConfiguration;
import com.telledex.dpc.rest.DataTransferObjects.AndroidJobstepResult;
import com.telledex.dpc.rest.DataTransferObjects.ConfigurationDTO;
import com.telledex.dpc.rest.DataTransferObjects.Enums.AndroidEnterpriseSecurityDeviceOption;
import com.telledex.dpc.rest.DataTransferObjects.Enums.ErrorCode;
import com.telledex.dpc.rest.DataTransferObjects.Enums.PasswordQuality;
import com.telledex.dpc.rest.DataTransferObjects.Enums.PasswordQualityAndroid12;
import com.telledex.dpc.rest.DataTransferObjects.Enums.PasswordStrategy;
import com.telledex.dpc.rest.DataTransferObjects.GenericSecuritySettings;
import com.telledex.dpc.rest.DataTransferObjects.JobstepSecurityConfiguration;

import java.util.Base64;
import java.util.HashMap;

import org.tinylog.Logger;

public class SecurityProfileLogic
{
  /**
   * Management situation that every mode-dependent branch in this class tests; ProfileOwnerDevice
   * is the value used while working on the parent profile of a work profile, and DedicatedDevice
   * is treated like DeviceOwner by most checks.
   */
  public enum ECurrentMode
  {
    DeviceOwner,
    ProfileOwner,
    ProfileOwnerDevice,
    DedicatedDevice
  }

  /**
   * Prepended to every key reported for the parent profile, so for example "Password Quality"
   * becomes "WorkProfileGlobalSetting_Password Quality" and cannot collide with the profile's own
   * entry in the same map.
   */
  private static final String WORK_PROFILE_GLOBAL_SETTING_PREFIX = "WorkProfileGlobalSetting_";
  private final Context context;

  private final Factory mFactory;

  /**
   * Not final because switchToParentController and restoreOriginalController replace it; every
   * setter in this class writes through whichever instance is current at the time of the call.
   */
  private DevicePolicyManager mDPM;

  private final ComponentName mAdminName;

  private final IPreferencesUtil mPrefsUtil;

  private final Util mUtil;
  /**
   * Starts as null and is set only by setCurrentMode or by the two public getters; while it is
   * null every mode comparison below is false, so mode-gated settings are skipped.
   */
  private ECurrentMode currentMode;

  /**
   * Convenience constructor that builds its own Factory from the context and delegates to the
   * two-argument form.
   */
  public SecurityProfileLogic(Context context)
  {
    this(context, new Factory(context));
  }

  /**
   * Takes the admin component, preferences, utility and policy manager from the factory, so tests
   * can pass a factory that supplies replacements.
   */
  public SecurityProfileLogic(Context context, Factory factory)
  {
    this.context = context;
    mFactory = factory;

    mAdminName = factory.getAdminComponentName();
    mPrefsUtil = factory.getPreferencesUtil();
    mUtil = factory.getUtil();

    mDPM = factory.getDevicePolicyManager();
  }

  /**
   * Reports exactly one password entry: the Android 12 complexity when both the server and the
   * device are new enough and a complexity is in force (or no legacy quality is set), otherwise
   * the legacy quality, each converted with its utility's getBmsValueForSpecificConstant.
   */
  void addPasswordQualityOrComplexity(DevicePolicyManager dpm, HashMap<String, String> aKeyValueMap, String
      aPrefix)
  {
    int androidPasswordQuality = getPasswordQualitySafe(dpm);

    // server versions above 211 know the Android 12 password complexity
    if (mFactory.getUtil().getServerVersion() > Util.SERVER_VERSION_21R1 && BuildVersionUtil.DEVICE_SDK_INT >= Build.VERSION_CODES.S)
    {
      int androidComplexity = dpm.getRequiredPasswordComplexity();

      // Example: on an Android 12 device with complexity NONE and a legacy numeric quality still
      // set, the condition is false and the legacy "Password Quality" key is reported instead, so
      // a quality set through the old API is not hidden.
      if (androidComplexity != PASSWORD_COMPLEXITY_NONE || androidPasswordQuality <= PASSWORD_QUALITY_UNSPECIFIED)
      {
        addToMapWithPrefix(aKeyValueMap, "Password Quality Android 12",
            PasswordComplexityUtility.getBmsValueForSpecificConstant(androidComplexity) + "", aPrefix);
      }
      else
      {
        addToMapWithPrefix(aKeyValueMap, "Password Quality",
            PasswordQualityUtility.getBmsValueForSpecificConstant(androidPasswordQuality) + "", aPrefix);
      }
    }
    else
    {
      addToMapWithPrefix(aKeyValueMap, "Password Quality",
          PasswordQualityUtility.getBmsValueForSpecificConstant(androidPasswordQuality) + "", aPrefix);
    }
  }

  /**
   * Reads the keyguard disabled-features bitmask once and reports each feature as an "Allow" flag
   * that is true when its disable bit is clear; which flags are reported depends on the Android
   * version and currentMode.
   */
  private void getKeyguardDisabledFeatures(HashMap<String, String> aKeyValueMap, DevicePolicyManager dpm,
                                           String aPrefix)
  {
    int keyguardDisabledFeatures = dpm.getKeyguardDisabledFeatures(mAdminName);

    // Example: a mask containing only KEYGUARD_DISABLE_FINGERPRINT yields
    // AllowKeyguardFingerprint=false, while every other reported flag is true.
    boolean isEnabled = !((keyguardDisabledFeatures & DevicePolicyManager.KEYGUARD_DISABLE_FINGERPRINT) == DevicePolicyManager
        .KEYGUARD_DISABLE_FINGERPRINT);
    addToMapWithPrefix(aKeyValueMap, "AllowKeyguardFingerprint", String.valueOf(isEnabled), aPrefix);

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
    {
      isEnabled = !((keyguardDisabledFeatures & DevicePolicyManager.KEYGUARD_DISABLE_FACE) == DevicePolicyManager.KEYGUARD_DISABLE_FACE);
      addToMapWithPrefix(aKeyValueMap, "AllowKeyguardFace", String.valueOf(isEnabled), aPrefix);

      isEnabled = !((keyguardDisabledFeatures & DevicePolicyManager.KEYGUARD_DISABLE_IRIS) == DevicePolicyManager.KEYGUARD_DISABLE_IRIS);
      addToMapWithPrefix(aKeyValueMap, "AllowKeyguardIris", String.valueOf(isEnabled), aPrefix);
    }

    // Trust agents are reported for the device-wide modes and for the parent profile, but not for
    // the work profile itself.
    if (currentMode == ECurrentMode.DeviceOwner || currentMode == ECurrentMode.ProfileOwnerDevice || currentMode == ECurrentMode.DedicatedDevice)
    {
      isEnabled = !((keyguardDisabledFeatures & DevicePolicyManager.KEYGUARD_DISABLE_TRUST_AGENTS) == DevicePolicyManager
              .KEYGUARD_DISABLE_TRUST_AGENTS);
      addToMapWithPrefix(aKeyValueMap, "AllowKeyguardTrustAgents", String.valueOf(isEnabled), aPrefix);
    }

    if (currentMode == ECurrentMode.DeviceOwner || currentMode == ECurrentMode.DedicatedDevice)
    {
      isEnabled = !((keyguardDisabledFeatures & DevicePolicyManager.KEYGUARD_DISABLE_SECURE_CAMERA) == DevicePolicyManager
              .KEYGUARD_DISABLE_SECURE_CAMERA);
      addToMapWithPrefix(aKeyValueMap, "AllowKeyguardSecureCamera", String.valueOf(isEnabled), aPrefix);

      isEnabled = !((keyguardDisabledFeatures & DevicePolicyManager.KEYGUARD_DISABLE_SECURE_NOTIFICATIONS) ==
              DevicePolicyManager.KEYGUARD_DISABLE_SECURE_NOTIFICATIONS);
      addToMapWithPrefix(aKeyValueMap, "AllowKeyguardSecureNotifications", String.valueOf(isEnabled), aPrefix);

      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
      {
        isEnabled = !((keyguardDisabledFeatures & DevicePolicyManager.KEYGUARD_DISABLE_SHORTCUTS_ALL) ==
                DevicePolicyManager.KEYGUARD_DISABLE_SHORTCUTS_ALL);
        addToMapWithPrefix(aKeyValueMap, "AllowKeyguardShortcutsAl", String.valueOf(isEnabled), aPrefix);
      }
    }

    // Unredacted notifications are reported for the work profile and for the device-wide modes,
    // not for the parent profile view.
    if (currentMode == ECurrentMode.DeviceOwner || currentMode == ECurrentMode.ProfileOwner || currentMode ==
            ECurrentMode.DedicatedDevice)
    {
      isEnabled = !((keyguardDisabledFeatures & DevicePolicyManager.KEYGUARD_DISABLE_UNREDACTED_NOTIFICATIONS) ==
              DevicePolicyManager.KEYGUARD_DISABLE_UNREDACTED_NOTIFICATIONS);
      addToMapWithPrefix(aKeyValueMap, "AllowKeyguardUnredactedNotifications", String.valueOf(isEnabled), aPrefix);
    }
  }

  /**
   * Builds the biometric part of the keyguard mask: fingerprint always, face and iris only from
   * Android P on, since those flags exist only there. A config with all three set yields
   * FINGERPRINT + FACE + IRIS on P or later, and only FINGERPRINT before it.
   */
  private int getDeviceAndOrProfileKeyguardFeaturesToDisable(AndroidEnterpriseSecuritySpecificConfiguration aAndroidConfig)
  {
    int featuresToDisable = 0;
    if (aAndroidConfig.keyguardDisableFingerprint)
    {
      // Adding distinct single-bit flags gives the same result as OR-ing them, as each flag is
      // added at most once here.
      featuresToDisable += DevicePolicyManager.KEYGUARD_DISABLE_FINGERPRINT;
    }
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
    {
      if (aAndroidConfig.keyguardDisableFace)
      {
        featuresToDisable += DevicePolicyManager.KEYGUARD_DISABLE_FACE;
      }
      if (aAndroidConfig.keyguardDisableIris)
      {
        featuresToDisable += DevicePolicyManager.KEYGUARD_DISABLE_IRIS;
      }
    }
    return featuresToDisable;
  }

  /**
   * Builds the mask for features that only a fully managed or dedicated device disables: secure
   * camera, secure notifications, unredacted notifications and, from Android 14 on, all keyguard
   * shortcuts.
   */
  private int getFullyManagedSpecificKeyguardFeaturesToDisable(AndroidEnterpriseSecuritySpecificConfiguration aAndroidConfig)
  {
    int featuresToDisable = 0;
    if (aAndroidConfig.keyguardDisableSecureCamera)
    {
      featuresToDisable += DevicePolicyManager.KEYGUARD_DISABLE_SECURE_CAMERA;
    }
    if (aAndroidConfig.keyguardDisableSecureNotifications)
    {
      featuresToDisable += DevicePolicyManager.KEYGUARD_DISABLE_SECURE_NOTIFICATIONS;
    }
    if (aAndroidConfig.keyguardDisableUnredactedNotifications)
    {
      featuresToDisable += DevicePolicyManager.KEYGUARD_DISABLE_UNREDACTED_NOTIFICATIONS;
    }
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
    {
      if (aAndroidConfig.keyguardDisableShortcutsAll)
      {
        featuresToDisable += DevicePolicyManager.KEYGUARD_DISABLE_SHORTCUTS_ALL;
      }
    }
    return featuresToDisable;
  }

  /**
   * Reports password quality or complexity, then expiration, retries, length and history, then the
   * lock timeout; zero values are omitted so the map contains only settings in force.
   */
  private void getGenericSecuritySettingsInner(HashMap<String, String> aKeyValueMap, DevicePolicyManager dpm,
                                               String aPrefix)
  {
    addPasswordQualityOrComplexity(dpm, aKeyValueMap, aPrefix);

    int androidPasswordQuality = getPasswordQualitySafe(dpm);

    // Expiration and retry limits are read when a legacy quality of at least SOMETHING is set, and
    // always on Android 12 or later, where the quality may be unspecified while a complexity
    // applies.
    if (androidPasswordQuality >= PASSWORD_QUALITY_SOMETHING || BuildVersionUtil.DEVICE_SDK_INT >= Build.VERSION_CODES.S)
    {
      long expires = dpm.getPasswordExpirationTimeout(mAdminName);
      if (expires > 0)
      {
        // The platform returns milliseconds; dividing by 86400 and then by 1000 gives whole days,
        // e.g. 2592000000 ms is reported as 30.
        addToMapWithPrefix(aKeyValueMap, "Password Expiration Timeout", String.valueOf(expires / 86400L / 1000L),
            aPrefix);
      }

      int failed = dpm.getMaximumFailedPasswordsForWipe(mAdminName);
      if (failed > 0)
      {
        addToMapWithPrefix(aKeyValueMap, "Max Failed Password Retries", failed + "", aPrefix);
      }
    }
    // Length and history are tied to a numeric or stronger legacy quality, or read unconditionally
    // on Android 12 or later.
    if (androidPasswordQuality >= PASSWORD_QUALITY_NUMERIC || BuildVersionUtil.DEVICE_SDK_INT >= Build.VERSION_CODES.S)
    {
      int length = getPasswordMinimumLengthSafe(dpm);
      if (length > 0)
      {
        addToMapWithPrefix(aKeyValueMap, "Password Length", length + "", aPrefix);
      }

      int history = dpm.getPasswordHistoryLength(mAdminName);
      if (history > 0)
      {
        addToMapWithPrefix(aKeyValueMap, "Password History Length", history + "", aPrefix);
      }
    }

    // Milliseconds converted to whole seconds; a timeout under one second truncates to 0 and is
    // not reported.
    long maxTimeToLock = dpm.getMaximumTimeToLock(mAdminName) / 1000;
    if (maxTimeToLock > 0)
    {
      addToMapWithPrefix(aKeyValueMap, "Display Lock Timeout", maxTimeToLock + "", aPrefix);
    }
  }

  /**
   * Any exception from the platform is logged and turned into 0, which the caller treats as "no
   * minimum length" and leaves out of the map.
   */
  private int getPasswordMinimumLengthSafe(DevicePolicyManager dpm)
  {
    try
    {
      return dpm.getPasswordMinimumLength(mAdminName);
    }
    catch (Exception e)
    {
      Logger.error(e);
      return 0;
    }
  }

  /**
   * Applies an Android 12 complexity only when the server is newer than 21R1, the device runs
   * Android 12 or later and the value is not unknown; otherwise the current complexity stays.
   */
  private void setPasswordComplexityAndroid12(PasswordQualityAndroid12 passwordQualityAndroid12)
  {
    if (mUtil.getServerVersion() > Util.SERVER_VERSION_21R1
            && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
            && passwordQualityAndroid12 != PasswordQualityAndroid12.unknown)
    {
      setPasswordRequirements(PasswordComplexityUtility.getPlattformSpecificConstant(passwordQualityAndroid12));
    }
  }

  /**
   * Only acts below Android 12, where quality and minimum length are still honoured; on newer
   * devices the call does nothing.
   */
  private void setPasswordQualityAndLengthAndroid11OrSmaller(GenericSecuritySettings aMSD,
                                                             AndroidEnterpriseSecuritySpecificConfiguration androidEnterpriseSecurityConfiguration)
  {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S)
    {
      PasswordQuality passwordQuality;
      int minimalPasswordLength;
      PasswordQuality defaultPasswordQuality = PasswordQuality.complex;
      // Servers up to 21R1 send quality and length inside the generic settings, newer ones inside
      // the Android-specific configuration, so the source of both values depends on the server
      // version.
      if (mUtil.getServerVersion() <= Util.SERVER_VERSION_21R1)
      {
        minimalPasswordLength = aMSD.minimalPasswordLength;
        passwordQuality = aMSD.passwordQuality;
      }
      else
      {
        // no specific configuration: nothing to set
        if (androidEnterpriseSecurityConfiguration == null)
        {
          return;
        }
        minimalPasswordLength = androidEnterpriseSecurityConfiguration.MinimalPasswordLength;
        passwordQuality = androidEnterpriseSecurityConfiguration.PasswordQuality;
      }

      // An unknown quality leaves the current quality and its per-class defaults untouched.
      if (passwordQuality != PasswordQuality.unknown)
      {
        setPasswordRequirements(PasswordQualityUtility.getPlattformSpecificConstant(passwordQuality));
        setPasswordPolicyDefaults();
      }

      // -1 means that no minimum length was configured.
      if (minimalPasswordLength != -1)
      {
        if (passwordQuality.getValue() < PasswordQuality.something.getValue())
        {
          mDPM.setPasswordMinimumLength(this.mAdminName, minimalPasswordLength);
        }

      }
    }
  }

  /**
   * Exceptions from the platform are logged and swallowed, so the caller goes on even when the
   * quality could not be written.
   */
  private void setPasswordQualitySafe(DevicePolicyManager dpm, ComponentName aReceiverName, int quality)
  {
    try
    {
      dpm.setPasswordQuality(aReceiverName, quality);
    }
    catch (Exception e)
    {
      Logger.error(e);
    }
  }

  /**
   * Interprets its argument by device version: from Android 12 on it must be a PASSWORD_COMPLEXITY
   * constant, below it a PASSWORD_QUALITY constant; any other value is only logged and nothing is
   * written.
   */
  private void setPasswordRequirements(int aComplexity)
  {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
    {
      // on the parent profile a remaining password quality is cleared before the complexity is set
      if (currentMode == ECurrentMode.ProfileOwnerDevice && getPasswordQualitySafe(this.mDPM) != PASSWORD_QUALITY_UNSPECIFIED)
      {
        setPasswordQualitySafe(this.mDPM, this.mAdminName, PASSWORD_QUALITY_UNSPECIFIED);
      }
      // Only the four complexity levels are accepted; a legacy quality value passed here on
      // Android 12 falls into the else branch and is logged.
      if (aComplexity == PASSWORD_COMPLEXITY_NONE ||
          aComplexity == PASSWORD_COMPLEXITY_MEDIUM ||
          aComplexity == PASSWORD_COMPLEXITY_HIGH ||
          aComplexity == PASSWORD_COMPLEXITY_LOW)
      {
        this.mDPM.setRequiredPasswordComplexity(aComplexity);
      }
      else
      {
        Logger.error("setPasswordRequirements() called with wrong complexity: " + aComplexity);
      }
    }
    else
    {
      // All eight legacy quality constants are accepted on older devices, which lets
      // setNewPassword restore whatever quality it read before.
      if (aComplexity == PASSWORD_QUALITY_UNSPECIFIED ||
          aComplexity == PASSWORD_QUALITY_BIOMETRIC_WEAK ||
          aComplexity == PASSWORD_QUALITY_SOMETHING ||
          aComplexity == PASSWORD_QUALITY_NUMERIC ||
          aComplexity == PASSWORD_QUALITY_NUMERIC_COMPLEX ||
          aComplexity == PASSWORD_QUALITY_ALPHABETIC ||
          aComplexity == PASSWORD_QUALITY_ALPHANUMERIC ||
          aComplexity == PASSWORD_QUALITY_COMPLEX)
      {
        this.mDPM.setPasswordQuality(this.mAdminName, aComplexity);
      }
      else
      {
        Logger.error("setPasswordQuality() called with wrong quality: " + aComplexity);
      }
    }
  }

  /**
   * Chooses between the two representations given: the complexity enum is mapped to a platform
   * constant on Android 12 or later, and the quality integer is used as it is below that.
   */
  private void setPasswordRequirementsByAndroidVersion(int aQuality, PasswordQualityAndroid12 aComplexity)
  {
    int constant;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
    {
      constant = PasswordComplexityUtility.getPlattformSpecificConstant(aComplexity);
    }
    else
    {
      constant = aQuality;
    }
    setPasswordRequirements(constant);
  }

//@@@@@@@@@@@@@@@@@ General @@@@@@@@@@@@@@@@@@@

  public AndroidJobstepResult checkAndroidVersion(JobstepSecurityConfiguration jobstepSecurityConfiguration)
  {
    // Returns null when nothing blocks the security job, otherwise a result describing why it
    // cannot run; a null configuration skips the password checks.
    ConfigurationDTO genericConfig = jobstepSecurityConfiguration != null
            ? jobstepSecurityConfiguration.genericSecurityConfiguration : null;

    // An Android 12 device cannot be managed by a server at or below 21R1, so this check runs
    // before any password check.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
            mUtil.getServerVersion() <= Util.SERVER_VERSION_21R1)
    {
      AndroidJobstepResult jobstepResult = new AndroidJobstepResult();
      jobstepResult.ErrorCodeForStep = ErrorCode.JobHasFailedSteps;
      jobstepResult.DetailedError = "The device's Android version does not match with the current server version. Please update your server version to at least 2021 R2";
      return jobstepResult;
    }

    if (genericConfig != null && genericConfig.specificConfigurations != null)
    {
      AndroidEnterpriseSecuritySpecificConfiguration androidConfig = null;
      // With an empty specific-configuration list androidConfig stays null,
      // passwordShouldBeChangedByConfig returns false and the method returns null.
      if (genericConfig.specificConfigurations.size() > 0)
      {
        // The first specific configuration must be the Android Enterprise security type for this
        // cast to succeed.
        androidConfig = (AndroidEnterpriseSecuritySpecificConfiguration) jobstepSecurityConfiguration.genericSecurityConfiguration.specificConfigurations.get(0);
      }

      if (passwordShouldBeChangedByConfig(androidConfig))
      {
        AndroidJobstepResult jobstepResult = new AndroidJobstepResult();
        jobstepResult.ErrorCodeForStep = ErrorCode.SetPasswordFailed;
        // Checked in order: platform too old for token reset, no secure lock screen from Android Q
        // on, then an inactive reset token; the first matching reason is reported.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
        {
          jobstepResult.DetailedError = "Setting or resetting the device's password is only possible if the device has " +
                  "Android 8 (Oreo) or above";
        }
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && !context.getPackageManager()
                .hasSystemFeature(PackageManager.FEATURE_SECURE_LOCK_SCREEN))
        {
          jobstepResult.DetailedError = "The device's password or password restriction can't be set because it does " +
                  "not support lock screen";
        }
        else if (!mDPM.isResetPasswordTokenActive(mAdminName))
        {
          jobstepResult.DetailedError = "The device's reset password token is not activated. The user needs to enter his credentials once before setting the password is possible";
        }
        else
        {
          // All preconditions for a password change are met, so no error result is produced.
          return null;
        }
        return jobstepResult;
      }
    }

    return null;
  }

  /**
   * Returns null when the admin component is active, otherwise a result carrying AdminNotActive
   * without a detailed message.
   */
  public AndroidJobstepResult checkPermissions()
  {
    Logger.info("Trying to set GenericSecurityConfiguration.");
    boolean adminActive = mDPM.isAdminActive(mAdminName);
    if (!adminActive)
    {
      Logger.error("Security configuration not possible because DeviceAdmin is inactive.");
      AndroidJobstepResult jobstepResult = new AndroidJobstepResult();
      jobstepResult.ErrorCodeForStep = ErrorCode.AdminNotActive;
      return jobstepResult;
    }
    return null;
  }

  /**
   * Adds the per-character-class minimums, which are only read when the legacy quality is COMPLEX,
   * followed by the keyguard flags for the current mode.
   */
  private void getAndroidEnterpriseSecuritySpecificConfigurationInner(
      HashMap<String, String> aKeyValueMap, DevicePolicyManager dpm, String aPrefix)
  {
    // A missing or empty stored server version is taken as an old server, and no specific settings
    // are added at all.
    if (mPrefsUtil.get("server_version") == null || mPrefsUtil.get("server_version").isEmpty())
    {
      Logger.info("The server is below 19R1. We don't send specific " +
          "security settings to server.");
      return;
    }
    int androidPasswordQuality = getPasswordQualitySafe(dpm);
    if (androidPasswordQuality == PASSWORD_QUALITY_COMPLEX)
    {
      addToMapWithPrefix(aKeyValueMap, "Password Minimal Quantity Letters", dpm.getPasswordMinimumLetters(mAdminName) + "", aPrefix);
      addToMapWithPrefix(aKeyValueMap, "Password Minimal Quantity Small Letters", dpm.getPasswordMinimumLowerCase(mAdminName) + "", aPrefix);
      addToMapWithPrefix(aKeyValueMap, "Password Minimal Quantity Large Letters", dpm.getPasswordMinimumUpperCase(mAdminName) + "", aPrefix);
      addToMapWithPrefix(aKeyValueMap, "Password Minimal Quantity Non Letters", dpm.getPasswordMinimumNonLetter(mAdminName) + "", aPrefix);
      addToMapWithPrefix(aKeyValueMap, "Password Minimal Quantity Numbers", dpm.getPasswordMinimumNumeric(mAdminName) + "", aPrefix);
      addToMapWithPrefix(aKeyValueMap, "Password minimum number of special characters", dpm.getPasswordMinimumSymbols(mAdminName) + "", aPrefix);
    }
    getKeyguardDisabledFeatures(aKeyValueMap, dpm, aPrefix);
  }

  /**
   * Sets currentMode as a side effect; for a profile owner the method ends with the mode set to
   * ProfileOwnerDevice, and when neither owner check matches the map and the mode stay unchanged.
   */
  public void getAndroidEnterpriseSecuritySpecificConfiguration(HashMap<String, String> aKeyValueMap)
  {
    boolean isActive = mDPM.isAdminActive(mAdminName);
    if (!isActive)
    {
      Logger.error("DeviceAdmin inactive, security settings cannot be requested");
      return;
    }

    DevicePolicyManager dpm;
    // there are 2 use cases for work profile: fully managed device <-- device owner and work profile <-- profile owner

    // fully managed device
    if (ProvisioningStateUtil.isDeviceOwnerTelledexDPC(context))
    {
      setCurrentMode(ECurrentMode.DeviceOwner);
      dpm = mDPM;
      getAndroidEnterpriseSecuritySpecificConfigurationInner(aKeyValueMap, dpm, "");
    }
    // work profile
    else if (ProvisioningStateUtil.isProfileOwnerTelledexDPC(context))
    {
      setCurrentMode(ECurrentMode.ProfileOwner);
      dpm = mDPM;
      getAndroidEnterpriseSecuritySpecificConfigurationInner(aKeyValueMap, dpm, "");

      // The parent profile instance reads policies that apply to the whole device rather than to
      // the work profile, and its results are stored under the prefixed keys.
      dpm = mDPM.getParentProfileInstance(mAdminName);
      setCurrentMode(ECurrentMode.ProfileOwnerDevice);
      getAndroidEnterpriseSecuritySpecificConfigurationInner(aKeyValueMap, dpm, WORK_PROFILE_GLOBAL_SETTING_PREFIX);
    }
  }

  public ECurrentMode getCurrentMode()
  {
    return currentMode;
  }

  /**
   * Same dispatch as getAndroidEnterpriseSecuritySpecificConfiguration, including leaving
   * currentMode at ProfileOwnerDevice after a work profile has been read.
   */
  public void getGenericSecuritySettings(HashMap<String, String> aKeyValueMap)
  {
    boolean isActive = mDPM.isAdminActive(mAdminName);
    if (!isActive)
    {
      Logger.error("DeviceAdmin inactive, security settings cannot be requested");
      return;
    }

    DevicePolicyManager dpm;
    // there are 2 use cases for work profile: fully managed device <-- device owner and work profile <-- profile owner

    // fully managed device
    if (ProvisioningStateUtil.isDeviceOwnerTelledexDPC(context))
    {
      setCurrentMode(ECurrentMode.DeviceOwner);
      dpm = mDPM;
      getGenericSecuritySettingsInner(aKeyValueMap, dpm, "");
    }
    // work profile
    else if (ProvisioningStateUtil.isProfileOwnerTelledexDPC(context))
    {
      setCurrentMode(ECurrentMode.ProfileOwner);
      dpm = mDPM;
      getGenericSecuritySettingsInner(aKeyValueMap, dpm, "");

      dpm = mDPM.getParentProfileInstance(mAdminName);
      setCurrentMode(ECurrentMode.ProfileOwnerDevice);
      getGenericSecuritySettingsInner(aKeyValueMap, dpm, WORK_PROFILE_GLOBAL_SETTING_PREFIX);
    }
  }

  /**
   * detect the androids quality setting
   */
  public int getPasswordQualitySafe(DevicePolicyManager dpm)
  {
    try
    {
      // On any exception the error is logged and PASSWORD_QUALITY_UNSPECIFIED is returned, so
      // callers see "no quality" rather than a failure.
      return dpm.getPasswordQuality(mAdminName);
    }
    catch (Exception e)
    {
      Logger.error(e);
    }
    return PASSWORD_QUALITY_UNSPECIFIED;
  }

  /**
   * Expects currentMode and mDPM to be set for the target before the call; returns null unless a
   * password change was attempted and failed.
   */
  public AndroidJobstepResult installConfigInner(GenericSecuritySettings jobstepSecurityConfig,
                                                 AndroidEnterpriseSecuritySpecificConfiguration androidEnterpriseSecurityConfiguration)
  {
    Logger.debug("installConfigInner() called with securityDeviceOption = [" +
        androidEnterpriseSecurityConfiguration.AndroidEnterpriseSecurityDeviceOption + "]");

    AndroidJobstepResult jobstepResult = null;
    String resetPasswordTokenBase64;

    // The device option decides the scope: DoNotUse applies only a password change and the fully
    // managed keyguard flags, the other two also apply generic settings and password requirements.
    switch (androidEnterpriseSecurityConfiguration.AndroidEnterpriseSecurityDeviceOption)
    {
      // The password is changed before the keyguard mask is replaced, and
      // setFullyManagedKeyguardSettingsOnly overwrites the whole mask, clearing any biometric
      // flags set earlier.
      case DoNotUse:
        //we set only the full local managed keyguard settings for registered devices
        if (passwordShouldBeChangedByConfig(androidEnterpriseSecurityConfiguration))
        {
          resetPasswordTokenBase64 = androidEnterpriseSecurityConfiguration.password;

          jobstepResult = setNewPassword(resetPasswordTokenBase64, androidEnterpriseSecurityConfiguration.resetPasswordTokenBase64, androidEnterpriseSecurityConfiguration.passwordStrategy);
        }
        // kg settings
        setFullyManagedKeyguardSettingsOnly(androidEnterpriseSecurityConfiguration);
        break;

      // Keyguard flags are set first and the password second, so a new password is set while the
      // new keyguard mask already applies.
      case UseFromCommon:
        // first the keyguard settings
        setKeyguardSettings(androidEnterpriseSecurityConfiguration);

        // then the password, if the password has changes
        if (passwordShouldBeChangedByConfig(androidEnterpriseSecurityConfiguration))
        {
          jobstepResult = setNewPassword(androidEnterpriseSecurityConfiguration.password, androidEnterpriseSecurityConfiguration.resetPasswordTokenBase64, androidEnterpriseSecurityConfiguration.passwordStrategy);
        }

        // security
        setGenericSecuritySettings(jobstepSecurityConfig);
        if ((getCurrentMode() == ECurrentMode.DeviceOwner ||
                getCurrentMode() == ECurrentMode.ProfileOwnerDevice ||
                getCurrentMode() == ECurrentMode.DedicatedDevice) &&
                androidEnterpriseSecurityConfiguration.AndroidEnterpriseSecurityDeviceOption ==
                AndroidEnterpriseSecurityDeviceOption.UseFromCommandAndSpecific)
        {
          if (mUtil.getServerVersion() > Util.SERVER_VERSION_21R1)
          {
            setPasswordComplexityAndroid12(androidEnterpriseSecurityConfiguration.PasswordQualityAndroid12);
            setPasswordQualityAndLengthAndroid11OrSmaller(jobstepSecurityConfig, androidEnterpriseSecurityConfiguration);
          }
          setComplexPasswordRequirements(androidEnterpriseSecurityConfiguration);
        }
        else if (getCurrentMode() == ECurrentMode.ProfileOwner && androidEnterpriseSecurityConfiguration.WorkProfileIsActive)
        {
          if (mUtil.getServerVersion() > Util.SERVER_VERSION_21R1)
          {
            setPasswordComplexityAndroid12(androidEnterpriseSecurityConfiguration.WPPasswordQualityAndroid12);
            setPasswordQualityAndLengthAndroid11OrSmaller(jobstepSecurityConfig, androidEnterpriseSecurityConfiguration);
          }
          setComplexPasswordRequirements(androidEnterpriseSecurityConfiguration);
        }

        // When a password was set in this call no requirements-changed notice is sent; otherwise
        // DeviceAdminReceiver is asked to announce the new requirements.
        if (!passwordShouldBeChangedByConfig(androidEnterpriseSecurityConfiguration))
        {
          DeviceAdminReceiver.sendPasswordRequirementsChanged(context);
        }
        break;

      // For device-wide modes the Android 12 complexity and legacy quality come from the device
      // fields; for an active work profile the Android 12 value comes from the WP field instead.
      case UseFromCommandAndSpecific:

        // first the keyguard settings
        setKeyguardSettings(androidEnterpriseSecurityConfiguration);

        // then the password, if the password has changes
        if (passwordShouldBeChangedByConfig(androidEnterpriseSecurityConfiguration))
        {
          jobstepResult = setNewPassword(androidEnterpriseSecurityConfiguration.password, androidEnterpriseSecurityConfiguration.resetPasswordTokenBase64, androidEnterpriseSecurityConfiguration.passwordStrategy);
        }

        // security
        setGenericSecuritySettings(jobstepSecurityConfig);
        // ProfileOwnerDevice is handled like a device owner here, so parent-profile requirements
        // use the device fields rather than the work-profile ones.
        if (getCurrentMode() == ECurrentMode.DeviceOwner || getCurrentMode() == ECurrentMode.ProfileOwnerDevice || getCurrentMode() == ECurrentMode.DedicatedDevice)
        {
          if (mUtil.getServerVersion() > Util.SERVER_VERSION_21R1)
          {
            setPasswordComplexityAndroid12(androidEnterpriseSecurityConfiguration.PasswordQualityAndroid12);
            setPasswordQualityAndLengthAndroid11OrSmaller(jobstepSecurityConfig, androidEnterpriseSecurityConfiguration);
          }
          setComplexPasswordRequirements(androidEnterpriseSecurityConfiguration);
        }
        else if (getCurrentMode() == ECurrentMode.ProfileOwner && androidEnterpriseSecurityConfiguration.WorkProfileIsActive)
        {
          if (mUtil.getServerVersion() > Util.SERVER_VERSION_21R1)
          {
            setPasswordComplexityAndroid12(androidEnterpriseSecurityConfiguration.WPPasswordQualityAndroid12);
            setPasswordQualityAndLengthAndroid11OrSmaller(jobstepSecurityConfig, androidEnterpriseSecurityConfiguration);
          }
          setComplexPasswordRequirements(androidEnterpriseSecurityConfiguration);
        }
        if (!passwordShouldBeChangedByConfig(androidEnterpriseSecurityConfiguration))
        {
          DeviceAdminReceiver.sendPasswordRequirementsChanged(context);
        }
        break;
    }
    return jobstepResult;
  }

  /**
   * Delegates to ProvisioningStateUtil using the current mDPM, so the answer depends on whether
   * the parent controller is selected.
   */
  public boolean isActivePasswordSufficient()
  {
    return ProvisioningStateUtil.isActivePasswordSufficient(context, mDPM);
  }

  public boolean isPasswordPolicyDefined()
  {
    return PolicyUtility.isPasswordPolicyDefined(mDPM, context);
  }

  /**
   * True only for a non-null config with a password whose mode-matching "is active" flag is set;
   * ProfileOwnerDevice and a null mode always give false.
   */
  public boolean passwordShouldBeChangedByConfig(AndroidEnterpriseSecuritySpecificConfiguration aAndroidConfig)
  {
    return aAndroidConfig != null
        && aAndroidConfig.password != null
        && ((getCurrentMode() == ECurrentMode.DeviceOwner && aAndroidConfig.FullyManagedIsActive)
        || (getCurrentMode() == ECurrentMode.ProfileOwner && aAndroidConfig.WorkProfileIsActive)
        || (getCurrentMode() == ECurrentMode.DedicatedDevice && aAndroidConfig.DedicatedDeviceIsActive));
  }

  /**
   * Clears the Android-specific password minimums, quality or complexity, and all keyguard
   * restrictions for the current controller.
   */
  public void resetAndroidEnterpriseSpecificPasswordPolicies()
  {
    int quality;

    // Up to Android 11 the minimums are zeroed while the quality is COMPLEX, then the previous
    // quality is put back, so only the counts change in this block.
    if (android.os.Build.VERSION.SDK_INT <=  android.os.Build.VERSION_CODES.R)
    {
      quality = mDPM.getPasswordQuality(mAdminName);

      mDPM.setPasswordQuality(mAdminName, PASSWORD_QUALITY_COMPLEX);
      mDPM.setPasswordMinimumLength(mAdminName, 0);
      mDPM.setPasswordMinimumLetters(mAdminName, 0);
      mDPM.setPasswordMinimumLowerCase(mAdminName, 0);
      mDPM.setPasswordMinimumUpperCase(mAdminName, 0);
      mDPM.setPasswordMinimumNonLetter(mAdminName, 0);
      mDPM.setPasswordMinimumNumeric(mAdminName, 0);
      mDPM.setPasswordMinimumSymbols(mAdminName, 0);
      mDPM.setPasswordQuality(mAdminName, quality);
    }

    // With a newer server the quality or complexity itself is then dropped to the unrestricted
    // value, overriding the quality restored above.
    if (mUtil.getServerVersion() > Util.SERVER_VERSION_21R1)
    {
      if (android.os.Build.VERSION.SDK_INT <=  android.os.Build.VERSION_CODES.R)
      {
        mDPM.setPasswordQuality(mAdminName, PASSWORD_QUALITY_UNSPECIFIED);
      }
      else
      {
        mDPM.setRequiredPasswordComplexity(PASSWORD_COMPLEXITY_NONE);
      }
    }

    // Replaces the whole mask, so every keyguard feature is enabled again.
    mDPM.setKeyguardDisabledFeatures(mAdminName, KEYGUARD_DISABLE_FEATURES_NONE);
  }

  /**
   * Sets a new password with the reset password token. The password requirements are lifted
   * while the password is set and restored afterwards.
   *
   * @param password the new password
   * @param resetPasswordTokenBase64 the reset password token, Base64 encoded
   * @param aPasswordStrategy decides the flags saved for a dedicated device
   * @return <code>null</code> or an error if the password could not be changed.
   */
  public AndroidJobstepResult setNewPassword(final String password,
                                             final String resetPasswordTokenBase64,
                                             PasswordStrategy aPasswordStrategy)
  {
    ErrorCode result;

    // get old password policy
    int passwordQuality;

    // The value read here is a quality below Android 12 and a complexity from Android 12 on,
    // matching how setPasswordRequirements interprets it when it is restored after the reset
    // attempt.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S)
    {
      passwordQuality = mDPM.getPasswordQuality(mAdminName);
    }
    else
    {
      passwordQuality = mDPM.getRequiredPasswordComplexity();
    }

    // reset password policy to allow any key or password
    setPasswordRequirementsByAndroidVersion(PASSWORD_QUALITY_UNSPECIFIED, PasswordQualityAndroid12.none);
    // Requirements are lowered to unspecified or none before the reset so that the new password is
    // checked against no policy, and the original requirement is restored after every branch
    // below.
    AndroidJobstepResult jobstepResult = null;

    // change password
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
    {
      if (mDPM.isResetPasswordTokenActive(mAdminName))
      {
        // The token arrives Base64 encoded and is decoded to the raw bytes that
        // resetPasswordWithToken expects.
        byte[] token = Base64.getDecoder().decode(resetPasswordTokenBase64);
        boolean success = mDPM.resetPasswordWithToken(mAdminName, password, token, DevicePolicyManager.RESET_PASSWORD_REQUIRE_ENTRY);
        if (success)
        {
          // Success records in preferences that the admin reset the password; which flags are
          // written depends on the mode, and ProfileOwnerDevice writes none.
          if (getCurrentMode() == ECurrentMode.DeviceOwner)
          {
            mPrefsUtil.saveBoolean("PASSWORD_WAS_RESET_BY_ADMIN", true);
            mPrefsUtil.saveBoolean("PASSWORD_NEEDS_TO_BE_CHANGED_BY_USER", true);
          }
          else
          {
            if (getCurrentMode() == ECurrentMode.DedicatedDevice)
            {
              // A dedicated device keeps the password after a change strategy, but must have the
              // user change it after a reset strategy.
              switch (aPasswordStrategy)
              {
                case change:
                  mPrefsUtil.saveBoolean("PASSWORD_WAS_RESET_BY_ADMIN", true);
                  mPrefsUtil.saveBoolean("PASSWORD_NEEDS_TO_BE_CHANGED_BY_USER", false);
                  break;
                case reset:
                  mPrefsUtil.saveBoolean("PASSWORD_WAS_RESET_BY_ADMIN", true);
                  mPrefsUtil.saveBoolean("PASSWORD_NEEDS_TO_BE_CHANGED_BY_USER", true);
                  break;
              }
            }
            else if (getCurrentMode() == ECurrentMode.ProfileOwner)
            {
              // A work profile uses its own PROFILE_ keys so its flags do not overwrite the device
              // password flags.
              mPrefsUtil.saveBoolean("PROFILE_PASSWORD_WAS_RESET_BY_ADMIN", true);
              mPrefsUtil.saveBoolean("PROFILE_PASSWORD_NEEDS_TO_BE_CHANGED_BY_USER", true);
            }
          }
        }
        else
        {
          result = ErrorCode.SetPasswordFailed;
          jobstepResult = new AndroidJobstepResult();
          jobstepResult.DetailedError =
              "The password is not sufficient for the currently defined password quality policy.";
          jobstepResult.ErrorCodeForStep = result;
        }
      }
      else
      {
        result = ErrorCode.SetPasswordFailed;
        jobstepResult = new AndroidJobstepResult();
        jobstepResult.DetailedError =
            "The device's reset password token is not active. The user must enter his current " +
                "password once for the token to be activated.";
        jobstepResult.ErrorCodeForStep = result;
      }
    }
    else
    {
      result = ErrorCode.SetPasswordFailed;
      jobstepResult = new AndroidJobstepResult();
      jobstepResult.DetailedError =
          "Setting or resetting the device's password is only possible if the device has " +
              "Android 8 (Oreo) or above";
      jobstepResult.ErrorCodeForStep = result;
    }
    // restore the previous password policy
    setPasswordRequirements(passwordQuality);
    return jobstepResult;
  }

  /**
   * Below Android 12, when the quality is COMPLEX, requires at least one lowercase, uppercase,
   * numeric and symbol character; setComplexPasswordRequirements may later overwrite these counts.
   */
  protected void setPasswordPolicyDefaults()
  {
    // with complex quality, require at least one character of each class
    if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.S
            && mDPM.getPasswordQuality(mAdminName) ==  PASSWORD_QUALITY_COMPLEX)
    {
      mDPM.setPasswordMinimumLowerCase(this.mAdminName, 1);
      mDPM.setPasswordMinimumUpperCase(this.mAdminName, 1);
      mDPM.setPasswordMinimumNumeric(this.mAdminName, 1);
      mDPM.setPasswordMinimumSymbols(this.mAdminName, 1);
    }
  }

  /**
   * Resets the generic security settings to their defaults.
   */
  @TargetApi(28)
  public void resetGenericSecuritySettings()
  {
    // Returns the generic settings to unrestricted values: screen-off timeout to 60000 ms, and
    // lock timeout, wipe retries, expiration and history to 0, which the platform treats as no
    // limit.
    if (mUtil.getServerVersion() <=  Util.SERVER_VERSION_21R1 && android.os.Build.VERSION.SDK_INT <=  android.os.Build.VERSION_CODES.R)
    {
      // switch to complex to clear the minimums, then drop the quality to unspecified
      mDPM.setPasswordQuality(this.mAdminName, PASSWORD_QUALITY_COMPLEX);
      mDPM.setPasswordMinimumLength(this.mAdminName, 0);
      mDPM.setPasswordMinimumNonLetter(this.mAdminName, 0);
      mDPM.setPasswordQuality(this.mAdminName, PASSWORD_QUALITY_UNSPECIFIED);
    }
    // The parent profile of a work profile cannot write the screen-off system setting, so that
    // write is skipped in that mode.
    if (currentMode != ECurrentMode.ProfileOwnerDevice)
    {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
      {
        mDPM.setSystemSetting(this.mAdminName, Settings.System.SCREEN_OFF_TIMEOUT, String.valueOf(60 * 1000));
      }
      else if (Settings.System.canWrite(context))
      {
        Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 60 * 1000);
      }
    }
    mDPM.setMaximumTimeToLock(this.mAdminName, 0);
    mDPM.setMaximumFailedPasswordsForWipe(this.mAdminName, 0);
    mDPM.setPasswordExpirationTimeout(this.mAdminName, 0);
    mDPM.setPasswordHistoryLength(this.mAdminName, 0);
  }

  /**
   * Undoes switchToParentController by taking a fresh policy manager for this user from the
   * context.
   */
  public void restoreOriginalController()
  {
    // back to the device policy manager of this user
    mDPM = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
  }

  /**
   * Applies the configured per-class minimums only below Android 12 and only while the legacy
   * quality is COMPLEX; negative values leave a count unchanged.
   */
  public void setComplexPasswordRequirements(AndroidEnterpriseSecuritySpecificConfiguration aAndroidConfig)
  {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S && mDPM.getPasswordQuality(mAdminName) == DevicePolicyManager.PASSWORD_QUALITY_COMPLEX)
    {
      if (aAndroidConfig.minimalQuantityLetters >= 0)
      {
        mDPM.setPasswordMinimumLetters(this.mAdminName, aAndroidConfig.minimalQuantityLetters);
      }
      if (aAndroidConfig.minimalQuantitySmallLetters >= 0)
      {
        mDPM.setPasswordMinimumLowerCase(this.mAdminName, aAndroidConfig.minimalQuantitySmallLetters);
      }
      if (aAndroidConfig.minimalQuantityLargeLetters >= 0)
      {
        mDPM.setPasswordMinimumUpperCase(this.mAdminName, aAndroidConfig.minimalQuantityLargeLetters);
      }
      if (aAndroidConfig.minimalQuantityNonLetters >= 0)
      {
        mDPM.setPasswordMinimumNonLetter(this.mAdminName, aAndroidConfig.minimalQuantityNonLetters);
      }
      if (aAndroidConfig.minimalQuantityNumbers >= 0)
      {
        mDPM.setPasswordMinimumNumeric(this.mAdminName, aAndroidConfig.minimalQuantityNumbers);
      }
      if (aAndroidConfig.minimalQuantitySpecialCharacters >= 0)
      {
      mDPM.setPasswordMinimumSymbols(this.mAdminName, aAndroidConfig.minimalQuantitySpecialCharacters);
      }
    }
  }

  /**
   * Must be called before installConfigInner, setKeyguardSettings or
   * passwordShouldBeChangedByConfig, because all of them branch on this value.
   */
  public void setCurrentMode(ECurrentMode aCurrentMode)
  {
    currentMode = aCurrentMode;
  }

  /**
   * Replaces the keyguard mask with only the fully managed flags when the device or dedicated mode
   * is active in the configuration; in any other case the mask is left as it is.
   */
  public void setFullyManagedKeyguardSettingsOnly(AndroidEnterpriseSecuritySpecificConfiguration
                                                              aAndroidEnterpriseSecurityConfiguration)
  {
   if ( (currentMode == ECurrentMode.DeviceOwner && aAndroidEnterpriseSecurityConfiguration.FullyManagedIsActive) ||
      (currentMode == ECurrentMode.DedicatedDevice && aAndroidEnterpriseSecurityConfiguration.DedicatedDeviceIsActive)
   )
   {
     int keyguard;
     keyguard = getFullyManagedSpecificKeyguardFeaturesToDisable(aAndroidEnterpriseSecurityConfiguration);
    mDPM.setKeyguardDisabledFeatures(mAdminName, keyguard);
   }
  }

  /**
   * Each value of -1 means "not configured" and leaves the matching platform setting unchanged.
   */
  @TargetApi(28)
  public void setGenericSecuritySettings(GenericSecuritySettings aGenericSecuritySettings)
  {
    int passwordExpireDays = aGenericSecuritySettings.passwordValidity;
    int passwordHistory = aGenericSecuritySettings.passwordHistory;
    int lockTimeout = aGenericSecuritySettings.displayLockTimeout;
    int failedRetries = aGenericSecuritySettings.maximalFailedRetries;

    // older server versions send password quality and length with the generic settings
    if (mUtil.getServerVersion() <=  Util.SERVER_VERSION_21R1 && android.os.Build.VERSION.SDK_INT <  android.os.Build.VERSION_CODES.S)
    {
      setPasswordQualityAndLengthAndroid11OrSmaller(aGenericSecuritySettings, null);
    }
    if (passwordExpireDays != -1)
    {
      // Days are converted to milliseconds, e.g. 30 becomes 2592000000.
      mDPM.setPasswordExpirationTimeout(this.mAdminName, passwordExpireDays * 24 * 60 * 60 * 1000L);
    }
    if (passwordHistory != -1)
    {
      mDPM.setPasswordHistoryLength(this.mAdminName, passwordHistory);
    }
    if (lockTimeout != -1)
    {
      // A profile admin has no permission to change the screen_off_timeout parameter.
      if (currentMode != ECurrentMode.ProfileOwnerDevice)
      {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
        {
          // The lock timeout arrives in seconds, so 120 becomes "120000" ms for the screen-off
          // setting.
          mDPM.setSystemSetting(this.mAdminName, Settings.System.SCREEN_OFF_TIMEOUT, String.valueOf(lockTimeout * 1000));
        }
        else if (Settings.System.canWrite(context))
        {
          Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, lockTimeout * 1000);
        }
      }
      // The same timeout is also set as the maximum time to lock, so the device locks after it
      // even when the user lengthens the screen timeout.
      mDPM.setMaximumTimeToLock(this.mAdminName, lockTimeout * 1000L);
    }
    if (failedRetries != -1)
    {
      mDPM.setMaximumFailedPasswordsForWipe(this.mAdminName, failedRetries);
    }
  }

  /**
   * Builds one complete keyguard mask from the configuration and currentMode and writes it in one
   * call, replacing any earlier mask; the mode checks are mutually exclusive per flag, so each
   * flag is added at most once.
   */
  public void setKeyguardSettings(final AndroidEnterpriseSecuritySpecificConfiguration aAndroidConfig)
  {
    int keyguard = KEYGUARD_DISABLE_FEATURES_NONE;

    AndroidEnterpriseSecurityDeviceOption deviceOption = aAndroidConfig.AndroidEnterpriseSecurityDeviceOption;

    // Biometric flags come from the common fields for device-wide modes only with the
    // command-and-specific option, and for an active work profile regardless of the option.
    if ((currentMode == ECurrentMode.DeviceOwner || currentMode == ECurrentMode.ProfileOwnerDevice || currentMode == ECurrentMode.DedicatedDevice)
        && deviceOption == AndroidEnterpriseSecurityDeviceOption.UseFromCommandAndSpecific)
    {
      keyguard += getDeviceAndOrProfileKeyguardFeaturesToDisable(aAndroidConfig);
    }
    if (currentMode == ECurrentMode.ProfileOwner && aAndroidConfig.WorkProfileIsActive)
    {
      keyguard += getDeviceAndOrProfileKeyguardFeaturesToDisable(aAndroidConfig);
    }
    if ((currentMode == ECurrentMode.DeviceOwner && aAndroidConfig.FullyManagedIsActive) ||
            (currentMode == ECurrentMode.DedicatedDevice && aAndroidConfig.DedicatedDeviceIsActive))
    {
      keyguard += getFullyManagedSpecificKeyguardFeaturesToDisable(aAndroidConfig);
    }

    // The work profile takes its unredacted-notification flag from the separate WP field.
    if (currentMode == ECurrentMode.ProfileOwner && aAndroidConfig.WorkProfileIsActive && aAndroidConfig.WPKeyguardDisableUnredactedNotifications)
    {
      keyguard += DevicePolicyManager.KEYGUARD_DISABLE_UNREDACTED_NOTIFICATIONS;
    }

    if ((currentMode == ECurrentMode.DeviceOwner || currentMode == ECurrentMode.ProfileOwnerDevice ||
            currentMode == ECurrentMode.DedicatedDevice) && deviceOption ==
            AndroidEnterpriseSecurityDeviceOption.UseFromCommandAndSpecific)
    {
      if (aAndroidConfig.keyguardDisableTrustAgents)
      {
        keyguard += DevicePolicyManager.KEYGUARD_DISABLE_TRUST_AGENTS;
      }
    }

    // With no matching condition the mask is 0, which enables every keyguard feature.
    mDPM.setKeyguardDisabledFeatures(mAdminName, keyguard);
  }

  /**
   * Points mDPM at the parent profile so the following setters affect the whole device;
   * restoreOriginalController switches back.
   */
  public void switchToParentController()
  {

    // change method to parent
    DevicePolicyManager tempDpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
    mDPM = tempDpm.getParentProfileInstance(mAdminName);
  }

  /**
   * Stores the prefix followed by the key; an empty prefix leaves the key unchanged, and a
   * repeated key overwrites the earlier value.
   */
  private void addToMapWithPrefix(HashMap<String, String> aKeyValueMap, String aKey, String aValue, String aPrefix)
  {
    aKeyValueMap.put(String.format("%s%s", aPrefix, aKey), aValue);
  }
}
