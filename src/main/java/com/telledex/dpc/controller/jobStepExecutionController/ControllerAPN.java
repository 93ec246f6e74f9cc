/*
 * Installs and removes an override APN through DevicePolicyManager for an APN job step. Installing
 * refuses when the app is the work profile owner and needs Android 9 or later. It then checks the
 * generic settings and each Android Enterprise specific configuration, builds one ApnSetting from
 * the generic values followed by the specific ones, and either updates an override APN with the
 * same entry name or adds a new one. Uninstalling removes override APNs whose entry name equals
 * the step's display name and turns overrides off once none remain. Nested enums translate the
 * server's enums into ApnSetting constants by matching constant names.
 */
package com.telledex.dpc.controller.jobStepExecutionController;

import android.annotation.SuppressLint;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.telephony.data.ApnSetting;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

import com.telledex.dpc.common.Factory;
import com.telledex.dpc.common.ProvisioningStateUtil;
import com.telledex.dpc.common.ReflectionUtil;
import com.telledex.dpc.common.Strings;
import com.telledex.dpc.common.model.results.ControllerExecutionResult;
import com.telledex.dpc.rest.DataTransferObjects.AndroidEnterpriseAPNSpecificConfiguration;
import com.telledex.dpc.rest.DataTransferObjects.AndroidJobstepResult;
import com.telledex.dpc.rest.DataTransferObjects.Enums.APNAuthenticationType;
import com.telledex.dpc.rest.DataTransferObjects.Enums.APNProtocol;
import com.telledex.dpc.rest.DataTransferObjects.Enums.ErrorCode;
import com.telledex.dpc.rest.DataTransferObjects.Enums.MVNOType;
import com.telledex.dpc.rest.DataTransferObjects.GenericAPNSettings;
import com.telledex.dpc.rest.DataTransferObjects.JobStepInstanceAndroid;
import com.telledex.dpc.rest.DataTransferObjects.JobstepAPNConfiguration;
import com.telledex.dpc.rest.DataTransferObjects.SpecificConfiguration;
import com.telledex.dpc.wrapper.AndroidJobstepResultWrapper;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import org.tinylog.Logger;

public class ControllerAPN extends AbstractProfileInstallController {

  /**
   * Job step data type handled here; installJobStep and uninstallJobStep cast the step data to
   * this class.
   */
  public static final Class SUPPORTED_JOBSTEP_CLASS = JobstepAPNConfiguration.class;

  public ControllerAPN(Context context) {
    // Builds a default Factory from the context; it supplies the DevicePolicyManager, the admin
    // component and the ApnSetting builder used below.
    super(context, new Factory(context));
  }

  public ControllerAPN(Context context, Factory factory) {
    // Takes a supplied Factory, so those device services come from the caller instead.
    super(context, factory);
  }

  /**
   * Applies one specific configuration to the builder and returns it. Called once per Android
   * Enterprise configuration, so a later configuration overwrites any field an earlier one also
   * sets.
   */
  @RequiresApi(api = Build.VERSION_CODES.P)
  private ApnSetting.Builder addSpecificConfig(ApnSetting.Builder apnSettingBuilder,
      AndroidEnterpriseAPNSpecificConfiguration apnSpecificConfig) {
    //Only values from the job step which are not -1 or null are passed to the builder
    if (apnSpecificConfig.proxyPort != -1) {
      // A port of -1 means no value, so the builder keeps its own default.
      apnSettingBuilder = apnSettingBuilder.setProxyPort(apnSpecificConfig.proxyPort);
    }

    if (!Strings.isEmptyOrWhitespace(apnSpecificConfig.mmsc)) {
      // The MMSC text is parsed into a Uri as it stands; only blank or whitespace input is
      // skipped.
      apnSettingBuilder = apnSettingBuilder.setMmsc(Uri.parse(apnSpecificConfig.mmsc));
    }

    // From Android Q on the proxy addresses are set as strings
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      // The Q-and-later path passes the proxy addresses as strings, while older releases use the
      // deprecated InetAddress setters, which wrap the host name through getInetAddress.
      apnSettingBuilder = multiPartSetqVersion(apnSettingBuilder, apnSpecificConfig);
    } else {
      apnSettingBuilder = singleLineMethods(apnSettingBuilder, apnSpecificConfig);
    }

    // Like proxyPort, -1 leaves the MMS proxy port unset.
    if (apnSpecificConfig.mmsPort != -1) {
      apnSettingBuilder = apnSettingBuilder.setMmsProxyPort(apnSpecificConfig.mmsPort);
    }

    /*
     OperatorNumeric is a concat of MCC + MNC. The first 3 digits represent the MCC
     and the last two/three digits the MNC
    */
    if (apnSpecificConfig.mcc != -1 && apnSpecificConfig.mnc != -1) {

      // Single-digit MNCs get a leading zero. For example, mcc 262 and mnc 1 give "26201", and mcc
      // 310 and mnc 260 give "310260".
      String mnc = apnSpecificConfig.mnc > 9 ? apnSpecificConfig.mnc + "" : "0" + apnSpecificConfig.mnc;
      String operatorNumeric = "" + apnSpecificConfig.mcc + mnc;

      apnSettingBuilder = apnSettingBuilder.setOperatorNumeric(operatorNumeric);
    }

    if (!Strings.isEmptyOrWhitespace(apnSpecificConfig.apnTypesList)) {
      // Builds the bitmask from the listed names against ApnSetting fields prefixed TYPE_.
      // isConfigValid has already rejected lists that give a negative result.
      int bitmask = ReflectionUtil.generateBitmaskViaReflection(apnSpecificConfig.apnTypesList, ApnSetting.class, "TYPE_");
      apnSettingBuilder = apnSettingBuilder.setApnTypeBitmask(bitmask);
    }

    // Null and UNDEFINED both leave the MVNO type unset; any other value is mapped by name.
    if (apnSpecificConfig.mvnoType != null && apnSpecificConfig.mvnoType != MVNOType.UNDEFINED) {
      apnSettingBuilder = apnSettingBuilder.setMvnoType(MVNOTypeMapping.getMapping(apnSpecificConfig.mvnoType));
    }

    if (!Strings.isEmptyOrWhitespace(apnSpecificConfig.networkTypesList)) {
      // Network type names are resolved against TelephonyManager fields prefixed NETWORK_TYPE_.
      int bitmask = ReflectionUtil.generateBitmaskViaReflection(apnSpecificConfig.networkTypesList, TelephonyManager.class, "NETWORK_TYPE_");
      apnSettingBuilder = apnSettingBuilder.setNetworkTypeBitmask(bitmask);
    }

    if (apnSpecificConfig.protocol != null && apnSpecificConfig.protocol != APNProtocol.UNDEFINED) {
      // Protocol and roaming protocol follow the same rule: null or UNDEFINED leaves the builder
      // default in place.
      apnSettingBuilder = apnSettingBuilder.setProtocol(APNProtocolMapping.getMapping(apnSpecificConfig.protocol));
    }

    if (apnSpecificConfig.roamingProtocol != null && apnSpecificConfig.roamingProtocol != APNProtocol.UNDEFINED) {
      apnSettingBuilder = apnSettingBuilder.setRoamingProtocol(APNProtocolMapping.getMapping(apnSpecificConfig.roamingProtocol));
    }

    return apnSettingBuilder;
  }

  /**
   * String setters are used from Q on, so the proxy host text goes to the platform unchanged.
   */
  @RequiresApi(api = Build.VERSION_CODES.Q)
  private ApnSetting.Builder multiPartSetqVersion(ApnSetting.Builder apnSettingBuilder, AndroidEnterpriseAPNSpecificConfiguration apnSpecificConfig) {
    if (!Strings.isEmptyOrWhitespace(apnSpecificConfig.mmsProxy)) {
      apnSettingBuilder = apnSettingBuilder.setMmsProxyAddress(apnSpecificConfig.mmsProxy);
    }

    if (!Strings.isEmptyOrWhitespace(apnSpecificConfig.proxy)) {
      apnSettingBuilder = apnSettingBuilder.setProxyAddress(apnSpecificConfig.proxy);
    }

    return apnSettingBuilder;
  }

  /**
   * Older setters take an InetAddress, so each non-blank host is first wrapped by getInetAddress.
   */
  @SuppressWarnings("deprecation")
  private ApnSetting.Builder singleLineMethods(ApnSetting.Builder apnSettingBuilder, AndroidEnterpriseAPNSpecificConfiguration apnSpecificConfig) {
    if (!Strings.isEmptyOrWhitespace(apnSpecificConfig.mmsProxy)) {
      apnSettingBuilder = apnSettingBuilder.setMmsProxyAddress(getInetAddress(apnSpecificConfig.mmsProxy));
    }

    if (!Strings.isEmptyOrWhitespace(apnSpecificConfig.proxy)) {
      apnSettingBuilder = apnSettingBuilder.setProxyAddress(getInetAddress(apnSpecificConfig.proxy));
    }

    return apnSettingBuilder;
  }

  //Wraps the host name without a DNS lookup, the address bytes stay 0.0.0.0
  InetAddress getInetAddress(String maybeHostName) {
    try {
      // If the wrapping throws, the error is logged and null is returned, and that null is passed
      // on to the builder setter.
      return InetAddress.getByAddress(maybeHostName, new byte[4]);
    } catch (UnknownHostException e) {
      Logger.error(e.getMessage());
      return null;
    }
  }

  /**
   * A negative apn type bitmask fails with ApnErrorInApnType. The network type list is checked
   * only when it is not blank, so an empty list passes.
   */
  private AndroidJobstepResult isConfigValid(AndroidEnterpriseAPNSpecificConfiguration config) {
    int apnType = ReflectionUtil.generateBitmaskViaReflection(config.apnTypesList, ApnSetting.class, "TYPE_");

    if (apnType < 0) {
      return new AndroidJobstepResultWrapper(ErrorCode.ApnErrorInApnType, "");
    }
    int networkType = ReflectionUtil.generateBitmaskViaReflection(config.networkTypesList, TelephonyManager.class, "NETWORK_TYPE_");
    if (!Strings.isEmptyOrWhitespace(config.networkTypesList) && networkType < 0) {
      return new AndroidJobstepResultWrapper(ErrorCode.ApnErrorInNetworkType, "");
    }
    return new AndroidJobstepResultWrapper(ErrorCode.OK, null);
  }

  /**
   * The display name is checked before the APN name, so when both are blank only the display name
   * error is reported.
   */
  private AndroidJobstepResult isConfigValid(GenericAPNSettings apn) {
    if (Strings.isEmptyOrWhitespace(apn.displayname)) {
      return new AndroidJobstepResultWrapper(ErrorCode.ConfigurationFailed, "APN name can not be empty.");
    }
    if (Strings.isEmptyOrWhitespace(apn.name)) {
      return new AndroidJobstepResultWrapper(ErrorCode.ConfigurationFailed, "APN can not be empty.");
    }
    return new AndroidJobstepResultWrapper(ErrorCode.OK, null);
  }

  /**
   * Callers must first pass areConfigsValid, which guarantees that genericAPNConfiguration and
   * apnSettings are non-null.
   */
  ApnSetting.Builder addGenericConfig(ApnSetting.Builder apnSetting, @NonNull JobstepAPNConfiguration jobdata) {
    GenericAPNSettings setting = jobdata.genericAPNConfiguration.apnSettings;

    // Entry name and APN name are only null-checked here; the blank case is already rejected by
    // isConfigValid.
    if (setting.displayname != null) {
      apnSetting = apnSetting.setEntryName(setting.displayname);
    }
    if (setting.name != null) {
      apnSetting = apnSetting.setApnName(setting.name);
    }
    // A blank user name or password is not passed on, so the builder keeps its default.
    if (!Strings.isEmptyOrWhitespace(setting.username)) {
      apnSetting = apnSetting.setUser(setting.username);
    }
    if (!Strings.isEmptyOrWhitespace(setting.password)) {
      apnSetting = apnSetting.setPassword(setting.password);
    }
    if (setting.authenticationType != null && setting.authenticationType != APNAuthenticationType.UNDEFINED) {
      apnSetting = apnSetting.setAuthType(APNAuthenticationTypeMapping.getMapping(setting.authenticationType));
    }

    @SuppressLint("PrivateApi")
    ApnSetting.Builder apnSetBuilder = apnSetting.setCarrierEnabled(true);

    return apnSetBuilder;
  }

  ApnSetting.Builder addSpecificConfigs(ApnSetting.Builder setting, @NonNull JobstepAPNConfiguration jobdata) {
    // Entries that are not AndroidEnterpriseAPNSpecificConfiguration are skipped, and a null list
    // leaves the builder unchanged.
    ArrayList<SpecificConfiguration> specificConfigurations = jobdata.genericAPNConfiguration.specificConfigurations;

    if (specificConfigurations != null) {
      for (SpecificConfiguration config : specificConfigurations) {
        if (config instanceof AndroidEnterpriseAPNSpecificConfiguration) {
          AndroidEnterpriseAPNSpecificConfiguration specConfig = (AndroidEnterpriseAPNSpecificConfiguration) config;

          setting = addSpecificConfig(setting, specConfig);
        }
      }
    }
    return setting;
  }

  /**
   * Returns the first failure found. Missing pieces or an empty specific list fail first, then the
   * generic settings, then each Android Enterprise configuration in list order. A list that holds
   * only other configuration types passes.
   */
  AndroidJobstepResult areConfigsValid(JobstepAPNConfiguration jobdata) {

    if (jobdata.genericAPNConfiguration == null || jobdata.genericAPNConfiguration.apnSettings == null || jobdata.genericAPNConfiguration.specificConfigurations == null
        || jobdata.genericAPNConfiguration.specificConfigurations.size() == 0) {
      return new AndroidJobstepResultWrapper(ErrorCode.MissingPlatformSpecificConfig, "");
    }
    AndroidJobstepResult result = isConfigValid(jobdata.genericAPNConfiguration.apnSettings);
    if (result.ErrorCodeForStep != ErrorCode.OK) {
      return result;
    }

    for (SpecificConfiguration config : jobdata.genericAPNConfiguration.specificConfigurations) {
      if (config instanceof AndroidEnterpriseAPNSpecificConfiguration) {
        AndroidEnterpriseAPNSpecificConfiguration specConfig = (AndroidEnterpriseAPNSpecificConfiguration) config;

        result = isConfigValid(specConfig);
        if (result.ErrorCodeForStep != ErrorCode.OK) {
          return result;
        }
      }
    }
    return new AndroidJobstepResultWrapper(ErrorCode.OK, null);
  }

  /**
   * Matches installed override APNs by entry name only. A failed update does not stop the loop, so
   * another APN with the same name can still be updated.
   */
  boolean addOrUpdateOverrideApn(ApnSetting apnSetting) {
    DevicePolicyManager dpm = factory.getDevicePolicyManager();
    ComponentName admin = factory.getAdminComponentName();

    Logger.info("Check if APN (" + apnSetting.getEntryName() + ") is already installed and try to update.");
    int apnId = -1;
    for (ApnSetting overrideApn : dpm.getOverrideApns(admin)) {
      Logger.info("APN on device: " + overrideApn.getEntryName());
      // Once one update succeeds, apnId is no longer -1, so later APNs with the same name are left
      // untouched.
      if (apnId == -1 && overrideApn.getEntryName().equals(apnSetting.getEntryName())) {
        boolean update_successful = dpm.updateOverrideApn(admin, overrideApn.getId(), apnSetting);
        String apn_update_message = update_successful ? "APN: Update successful" : "APN: ERROR during update";
        Logger.info(apn_update_message);
        if (update_successful) apnId = overrideApn.getId();
      }
    }

    if (apnId == -1) {
      Logger.info("Trying to add new APN");
      // The result is checked against -1 below; a new APN is added only when no update succeeded.
      apnId = dpm.addOverrideApn(admin, apnSetting);
    }

    if (apnId != -1) {
      Logger.info("APN added/updated with ID: " + apnId);
      // Override APNs are enabled after every successful add or update, so the new entry takes
      // effect.
      dpm.setOverrideApnsEnabled(admin, true);
      return true;
    } else {
      Logger.error("APN could neither be updated nor added. Is the same APN already installed with a different name?");
    }
    return false;
  }

  @SuppressLint("WrongConstant")
  @Override
  protected ControllerExecutionResult installJobStep(JobStepInstanceAndroid jobStepInstance) {
    Logger.info("installJobStep() called with: jobStep = [" + jobStepInstance + "]");
    // The cast relies on the step carrying JobstepAPNConfiguration data, matching
    // SUPPORTED_JOBSTEP_CLASS.
    JobstepAPNConfiguration jobdata = (JobstepAPNConfiguration) castJobStepType(jobStepInstance);

    // The work profile check runs before the version check, so it wins on every Android release.
    if (ProvisioningStateUtil.isProfileOwnerTelledexDPC(context)) {
      return convertAndSaveResult(ErrorCode.APNProfileJobForWorkProfileNotPossible, "jobstep is not supported for work profile devices.");
    }

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {

      // Validation runs before any builder call, so addGenericConfig and addSpecificConfigs can
      // read the nested configuration without null checks.
      AndroidJobstepResult result = areConfigsValid(jobdata);
      if (result.ErrorCodeForStep != ErrorCode.OK) {
        return convertAndSaveResult(result, false);
      }

      ApnSetting.Builder apnSetting = factory.getApnSettingBuilder();
      // Generic values go in first and specific values second, so a specific setter wins wherever
      // both touch the same field.
      apnSetting = addGenericConfig(apnSetting, jobdata);
      apnSetting = addSpecificConfigs(apnSetting, jobdata);

      ApnSetting setting = apnSetting.build();
      if (setting == null) {
        return convertAndSaveResult(ErrorCode.JobHasFailedSteps, "Missing or wrong input values.");
      }

      boolean success = addOrUpdateOverrideApn(setting);

      Logger.info("installJobStep() processed with " + (success ? "success" : "error"));
      return success ? convertAndSaveResult(ErrorCode.OK, null) : convertAndSaveResult(ErrorCode.ApnInstallFailed, "");

    } else { // below Android 9
      return convertAndSaveResult(ErrorCode.RequiresAndroid9, "");
    }
  }

  @SuppressLint("WrongConstant")
  boolean removeOverrideApn(String APNname) {
    DevicePolicyManager dpm = factory.getDevicePolicyManager();
    ComponentName admin = factory.getAdminComponentName();
    int remainingOverrideApNs;
    boolean removed = false;

    Logger.info("Trying to remove APN: " + APNname);
    List<ApnSetting> overrideApns = dpm.getOverrideApns(admin);
    // Counts all override APNs on the device, not just the matching ones. For example, three
    // installed APNs, one of them removed, leaves two, and overrides stay enabled.
    remainingOverrideApNs = overrideApns.size();

    for (ApnSetting overrideApn : overrideApns) {
      Logger.info("APN on device: " + overrideApn.getEntryName());
      if (overrideApn.getEntryName().equals(APNname)) {
        removed = dpm.removeOverrideApn(admin, overrideApn.getId());
        String apn_removed_message = removed ? "APN removed: " : "APN NOT removed: ";
        Logger.info(apn_removed_message + overrideApn.getEntryName());

        if (removed) {
          remainingOverrideApNs--;
        }
        // This check is reached only inside a match. So overrides are turned off only when a
        // removal in this call brings the count to zero.
        if (remainingOverrideApNs == 0) {
          dpm.setOverrideApnsEnabled(admin, false);
          Logger.info("No APNs configured. Enable system defaults again.");
        }
      }
    }
    return removed;
  }

  @Override
  protected ControllerExecutionResult uninstallJobStep(JobStepInstanceAndroid jobStepInstance) {
    Logger.info("uninstallJobStep() called with: jobStep = [" + jobStepInstance + "]");
    JobstepAPNConfiguration jobdata = (JobstepAPNConfiguration) castJobStepType(jobStepInstance);

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {

      // Unlike install, no validation runs here; the display name is read directly from the job
      // data.
      boolean success = removeOverrideApn(jobdata.genericAPNConfiguration.apnSettings.displayname);
      Logger.info("uninstallJobStep() processed with " + (success ? "success" : "error"));
      return success ? convertAndSaveResult(ErrorCode.OK, null) : convertAndSaveResult(ErrorCode.ErrorUninstallingProfile, "");

    } else {// below Android 9
      return convertAndSaveResult(ErrorCode.RequiresAndroid9, "");
    }
  }

  /**
   * Each constant name must equal an APNAuthenticationType name exactly, because getMapping looks
   * it up with valueOf.
   */
  enum APNAuthenticationTypeMapping {
    NONE(ApnSetting.AUTH_TYPE_NONE),
    PAP(ApnSetting.AUTH_TYPE_PAP),
    CHAP(ApnSetting.AUTH_TYPE_CHAP),
    PAP_OR_CHAP(ApnSetting.AUTH_TYPE_PAP_OR_CHAP);

    @AuthType
    private final int constant;

    APNAuthenticationTypeMapping(@AuthType int constant) {
      this.constant = constant;
    }

    public static int getMapping(APNAuthenticationType apnAuthenticationType) {
      // Enum.valueOf throws IllegalArgumentException for a name with no counterpart here. Callers
      // exclude null and UNDEFINED before calling.
      APNAuthenticationTypeMapping apnAuthTypeMapping = valueOf(apnAuthenticationType.name());
      return apnAuthTypeMapping.constant;
    }
  }

  /**
   * The lookup is case-sensitive, so the server names must be spelled exactly IP, IPv6, IPv4v6 and
   * PPP.
   */
  enum APNProtocolMapping {
    IP(ApnSetting.PROTOCOL_IP),
    IPv6(ApnSetting.PROTOCOL_IPV6),
    IPv4v6(ApnSetting.PROTOCOL_IPV4V6),
    PPP(ApnSetting.PROTOCOL_PPP);

    @ProtocolType
    private final int constant;

    APNProtocolMapping(@ProtocolType int constant) {
      this.constant = constant;
    }

    public static int getMapping(APNProtocol apnProtocol) {
      APNProtocolMapping apnProtocolMapping = valueOf(apnProtocol.name());
      return apnProtocolMapping.constant;
    }
  }

  /**
   * Source-retained IntDef: it lets lint check ints annotated as ProtocolType and has no effect at
   * run time.
   */
  @Retention(RetentionPolicy.SOURCE)
  @IntDef({ApnSetting.PROTOCOL_IP, ApnSetting.PROTOCOL_IPV6, ApnSetting.PROTOCOL_IPV4V6,
      ApnSetting.PROTOCOL_PPP, ApnSetting.PROTOCOL_IPV4V6, ApnSetting.PROTOCOL_NON_IP,
      ApnSetting.PROTOCOL_PPP})
  public @interface ProtocolType {
  }

  /**
   * Translates MVNOType names to ApnSetting MVNO constants with the same name-based valueOf lookup
   * as the other mappings.
   */
  enum MVNOTypeMapping {
    SPN(ApnSetting.MVNO_TYPE_SPN),
    IMSI(ApnSetting.MVNO_TYPE_IMSI),
    GID(ApnSetting.MVNO_TYPE_GID),
    ICCID(ApnSetting.MVNO_TYPE_ICCID);

    @MvnoType
    private final int constant;

    MVNOTypeMapping(@MvnoType int constant) {
      this.constant = constant;
    }

    public static int getMapping(MVNOType mvnoType) {
      MVNOTypeMapping mvnoTypeMapping = valueOf(mvnoType.name());
      return mvnoTypeMapping.constant;
    }
  }

  /**
   * Limits the mapped MVNO constants to the four ApnSetting values for lint checks only.
   */
  @SuppressLint("UniqueConstants")
  @IntDef({ApnSetting.MVNO_TYPE_SPN, ApnSetting.MVNO_TYPE_IMSI, ApnSetting.MVNO_TYPE_GID, ApnSetting.MVNO_TYPE_ICCID})
  @Retention(RetentionPolicy.SOURCE)
  public @interface MvnoType {
  }

  /**
   * Limits the authentication constants to the four ApnSetting auth types for lint checks only.
   */
  @Retention(RetentionPolicy.SOURCE)
  @IntDef({ApnSetting.AUTH_TYPE_NONE, ApnSetting.AUTH_TYPE_CHAP, ApnSetting.AUTH_TYPE_PAP, ApnSetting.AUTH_TYPE_PAP_OR_CHAP})
  public @interface AuthType {
  }
}
