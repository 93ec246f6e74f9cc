/*
 * Builds a Gson instance that can read and write the REST data transfer objects whose concrete
 * class is named inside the JSON rather than implied by the declared field type. For each of nine
 * base classes, a RuntimeTypeAdapterFactory ties a "__type" discriminator string to each
 * registered subclass, and the caller's strict flag is handed to every one of these factories.
 * Enum types then get dedicated serializer objects in place of Gson's built-in enum handling. All
 * configuration goes into one builder that is assembled and turned into a Gson on each call, so
 * nothing is shared between calls.
 */
package com.telledex.dpc.rest.DataTransferObjects;

import com.telledex.dpc.rest.DataTransferObjects.Enums.APNAuthenticationType;
import com.telledex.dpc.rest.DataTransferObjects.Enums.APNAuthenticationTypeSerializer;
import com.telledex.dpc.rest.DataTransferObjects.Enums.APNIPType;
import com.telledex.dpc.rest.DataTransferObjects.Enums.APNIPTypeSerializer;
import com.telledex.dpc.rest.DataTransferObjects.Enums.APNProtocol;
import com.telledex.dpc.rest.DataTransferObjects.Enums.APNProtocolSerializer;
import com.telledex.dpc.rest.DataTransferObjects.Enums.AlternativeNameType;
import com.telledex.dpc.rest.DataTransferObjects.Enums.AlternativeNameTypeSerializer;
import com.telledex.dpc.rest.DataTransferObjects.Enums.AndroidEnterpriseAppUpdatePolicy;
import com.telledex.dpc.rest.DataTransferObjects.Enums.AndroidEnterpriseAppUpdatePolicySerializer;
import com.telledex.dpc.rest.DataTransferObjects.Enums.AndroidEnterpriseSecurityDeviceOption;
import com.telledex.dpc.rest.DataTransferObjects.Enums.AndroidEnterpriseSecurityDeviceOptionSerializer;
import com.telledex.dpc.rest.DataTransferObjects.Enums.AndroidEnterpriseSecurityWorkProfileOption;
import com.telledex.dpc.rest.DataTransferObjects.Enums.AndroidEnterpriseSecurityWorkProfileOptionSerializer;
import com.telledex.dpc.rest.DataTransferObjects.Enums.AndroidEnterpriseSystemUpdatePolicy;
import com.telledex.dpc.rest.DataTransferObjects.Enums.AndroidEnterpriseSystemUpdatePolicySerializer;
import com.telledex.dpc.rest.DataTransferObjects.Enums.AppMgmtListType;
import com.telledex.dpc.rest.DataTransferObjects.Enums.AppMgmtListTypeSerializer;
import com.telledex.dpc.rest.DataTransferObjects.Enums.BiometricAuthentication;
import com.telledex.dpc.rest.DataTransferObjects.Enums.BiometricAuthenticationSerializer;
import com.telledex.dpc.rest.DataTransferObjects.Enums.ComplianceRuleOrIncidentType;
import com.telledex.dpc.rest.DataTransferObjects.Enums.ComplianceRuleOrIncidentTypeSerializer;
import com.telledex.dpc.rest.DataTransferObjects.Enums.ErrorCode;
import com.telledex.dpc.rest.DataTransferObjects.Enums.ErrorCodeSerializer;
import com.telledex.dpc.rest.DataTransferObjects.Enums.KeepWifiOnDuringSleepSetting;
import com.telledex.dpc.rest.DataTransferObjects.Enums.KeepWifiOnDuringSleepSettingSerializer;
import com.telledex.dpc.rest.DataTransferObjects.Enums.MVNOType;
import com.telledex.dpc.rest.DataTransferObjects.Enums.MVNOTypeSerializer;
import com.telledex.dpc.rest.DataTransferObjects.Enums.PasswordQuality;
import com.telledex.dpc.rest.DataTransferObjects.Enums.PasswordQualityAndroid12;
import com.telledex.dpc.rest.DataTransferObjects.Enums.PasswordQualityAndroid12Serializer;
import com.telledex.dpc.rest.DataTransferObjects.Enums.PasswordQualitySerializer;
import com.telledex.dpc.rest.DataTransferObjects.Enums.PasswordStrategy;
import com.telledex.dpc.rest.DataTransferObjects.Enums.PasswordStrategySerializer;
import com.telledex.dpc.rest.DataTransferObjects.Enums.PermissionGrantState;
import com.telledex.dpc.rest.DataTransferObjects.Enums.PermissionGrantStateSerializer;
import com.telledex.dpc.rest.DataTransferObjects.Enums.PermissionPolicy;
import com.telledex.dpc.rest.DataTransferObjects.Enums.PermissionPolicySerializer;
import com.telledex.dpc.rest.DataTransferObjects.Enums.ProxyTypes;
import com.telledex.dpc.rest.DataTransferObjects.Enums.ProxyTypesSerializer;
import com.telledex.dpc.rest.DataTransferObjects.Enums.RequestStatus;
import com.telledex.dpc.rest.DataTransferObjects.Enums.RequestStatusSerializer;
import com.telledex.dpc.rest.DataTransferObjects.Enums.RequestType;
import com.telledex.dpc.rest.DataTransferObjects.Enums.RequestTypeSerializer;
import com.telledex.dpc.rest.DataTransferObjects.Enums.RetrivalSize;
import com.telledex.dpc.rest.DataTransferObjects.Enums.RetrivalSizeSerializer;
import com.telledex.dpc.rest.DataTransferObjects.Enums.RoamingSyncSchedule;
import com.telledex.dpc.rest.DataTransferObjects.Enums.RoamingSyncScheduleSerializer;
import com.telledex.dpc.rest.DataTransferObjects.Enums.SCEPRequestStatus;
import com.telledex.dpc.rest.DataTransferObjects.Enums.SCEPRequestStatusSerializer;
import com.telledex.dpc.rest.DataTransferObjects.Enums.SafariCookiesSetting;
import com.telledex.dpc.rest.DataTransferObjects.Enums.SafariCookiesSettingSerializer;
import com.telledex.dpc.rest.DataTransferObjects.Enums.ScanningForDeceptiveAppsSetting;
import com.telledex.dpc.rest.DataTransferObjects.Enums.ScanningForDeceptiveAppsSettingSerializer;
import com.telledex.dpc.rest.DataTransferObjects.Enums.SyncInterval;
import com.telledex.dpc.rest.DataTransferObjects.Enums.SyncIntervalSerializer;
import com.telledex.dpc.rest.DataTransferObjects.Enums.SyncLookback;
import com.telledex.dpc.rest.DataTransferObjects.Enums.SyncLookbackSerializer;
import com.telledex.dpc.rest.DataTransferObjects.Enums.VpnType;
import com.telledex.dpc.rest.DataTransferObjects.Enums.VpnTypeSerializer;
import com.telledex.dpc.rest.DataTransferObjects.Enums.WifiNetworkSecurity;
import com.telledex.dpc.rest.DataTransferObjects.Enums.WifiNetworkSecurityEapMethod;
import com.telledex.dpc.rest.DataTransferObjects.Enums.WifiNetworkSecurityEapMethodSerializer;
import com.telledex.dpc.rest.DataTransferObjects.Enums.WifiNetworkSecuritySerializer;
import com.telledex.dpc.rest.RuntimeTypeAdapterFactory;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

/**
 * Has only a static method and no fields, so it keeps no state between calls and needs no
 * instance.
 */
public class GsonFactory {

  /**
   * The strict argument is passed unchanged to strictMode on each of the nine polymorphic
   * factories and is used nowhere else. A Gson built with true and one built with false therefore
   * share the same subtype labels and the same enum adapters, and differ only in what strictMode
   * does inside each factory.
   */
  public static Gson getGson(final boolean strict) {
    // Every factory and adapter below goes onto this one builder before create is called at the
    // end. A new polymorphic type or enum adapter has to be registered here, ahead of the return,
    // to have any effect on the returned Gson.
    final GsonBuilder builder = new GsonBuilder();

    // Register type adaptors for polymorphic types
    final RuntimeTypeAdapterFactory<ExecutionResult> runtimeTypeAdapterFactory = RuntimeTypeAdapterFactory.of(ExecutionResult.class, "__type")
        .strictMode(strict)
        .registerSubtype(AndroidHardwareInventory.class, "AndroidHardwareInventory:#Telledex.Bms.Endpoint.Android")
        .registerSubtype(AndroidSoftwareInventory.class, "AndroidSoftwareInventory:#Telledex.Bms.Endpoint.Android")
        .registerSubtype(AndroidJobstepResult.class, "AndroidJobstepResult:#Telledex.Bms.Endpoint.Android");
    // Each label is the exact "__type" string tied to its subclass, so it must match the JSON
    // character for character. This hierarchy uses the namespace segment
    // Telledex.Bms.Endpoint.Android, while most job step labels below use
    // Telledex.Bms.Endpoints.Android. Changing a label to make them look alike would stop that
    // subclass from being matched.
    builder.registerTypeAdapterFactory(runtimeTypeAdapterFactory);

    // This factory lists every concrete job step as well as the intermediate classes
    // JobstepInventory, JobstepConfiguration and JobstepApplicationHandling. A field declared as
    // JobStepInstanceAndroid can therefore take any of them. For example,
    // {"__type":"JobstepVpnConfiguration:#Telledex.Bms.Endpoints.Android", ...} in such a field
    // resolves to JobstepVpnConfiguration. The Wi-Fi, restriction and app management list steps
    // carry the longer Telledex.Bms.Server.Endpoints.Android.Jobsteps namespace instead.
    final RuntimeTypeAdapterFactory<JobStepInstanceAndroid> runtimeTypeAdapterFactory1 = RuntimeTypeAdapterFactory.of(JobStepInstanceAndroid.class, "__type")
        .strictMode(strict)
        .registerSubtype(JobstepInventory.class, "JobstepInventory:#Telledex.Bms.Endpoints.Android")
        .registerSubtype(JobstepConfiguration.class, "JobstepConfiguration:#Telledex.Bms.Endpoints.Android")
        .registerSubtype(JobstepDirectTask.class, "JobstepDirectTask:#Telledex.Bms.Endpoints.Android")
        .registerSubtype(JobstepApplicationHandling.class, "JobstepApplicationHandling:#Telledex.Bms.Endpoints.Android")
        .registerSubtype(JobstepProfileUninstall.class, "JobstepProfileUninstall:#Telledex.Bms.Endpoints.Android")
        .registerSubtype(JobstepAppConfigAndPermissions.class, "JobstepAppConfigAndPermissions:#Telledex.Bms.Endpoints.Android")
        .registerSubtype(JobstepRemoveConfigAndPermissions.class, "JobstepRemoveConfigAndPermissions:#Telledex.Bms.Endpoints.Android")
        .registerSubtype(JobstepManageDedicatedDeviceMode.class, "JobstepManageDedicatedDeviceMode:#Telledex.Bms.Endpoints.Android")
        .registerSubtype(JobStepConfigureWearable.class, "JobStepConfigureWearable:#Telledex.Bms.Endpoints.Android")
        .registerSubtype(JobstepExecuteCommand.class, "JobstepExecuteCommand:#Telledex.Bms.Endpoints.Android")
        .registerSubtype(JobstepApplicationInstall.class, "JobstepApplicationInstall:#Telledex.Bms.Endpoints.Android")
        .registerSubtype(JobstepApplicationUninstall.class, "JobstepApplicationUninstall:#Telledex.Bms.Endpoints.Android")
        .registerSubtype(JobstepWifiSettingConfiguration.class, "JobstepWifiSettingConfiguration:#Telledex.Bms.Server.Endpoints.Android.Jobsteps")
        .registerSubtype(JobstepEmailConfiguration.class, "JobstepEmailConfiguration:#Telledex.Bms.Endpoints.Android")
        .registerSubtype(JobstepOtherSettingsConfiguration.class, "JobstepOtherSettingsConfiguration:#Telledex.Bms.Endpoints.Android")
        .registerSubtype(JobstepRestrictionConfiguration.class, "JobstepRestrictionConfiguration:#Telledex.Bms.Server.Endpoints.Android.Jobsteps")
        .registerSubtype(JobstepSecurityConfiguration.class, "JobstepSecurityConfiguration:#Telledex.Bms.Endpoints.Android")
        .registerSubtype(JobstepVpnConfiguration.class, "JobstepVpnConfiguration:#Telledex.Bms.Endpoints.Android")
        .registerSubtype(JobstepAPNConfiguration.class, "JobstepAPNConfiguration:#Telledex.Bms.Endpoints.Android")
        .registerSubtype(JobstepSCEPConfiguration.class, "JobstepSCEPConfiguration:#Telledex.Bms.Endpoints.Android")
        .registerSubtype(JobstepCertificateInstallation.class, "JobstepCertificateInstallation:#Telledex.Bms.Endpoints.Android")
        .registerSubtype(JobstepAppMgmtListConfiguration.class, "JobstepAppMgmtListConfiguration:#Telledex.Bms.Server.Endpoints.Android.Jobsteps")
        .registerSubtype(JobstepSoftwareInventory.class, "JobstepSoftwareInventory:#Telledex.Bms.Endpoints.Android")
        .registerSubtype(JobstepHardwareInventory.class, "JobstepHardwareInventory:#Telledex.Bms.Endpoints.Android");
    // Many classes in the list above are registered again in the following factories under their
    // narrower base classes. Each repeated registration uses the same label string as here. This
    // lets one payload be read whether the receiving field is declared as JobStepInstanceAndroid
    // or as the narrower base.
    builder.registerTypeAdapterFactory(runtimeTypeAdapterFactory1);

    // Serves fields declared as JobstepApplicationHandling. Only the install and uninstall steps
    // are mapped here, under the same labels they have in the JobStepInstanceAndroid factory.
    final RuntimeTypeAdapterFactory<JobstepApplicationHandling> runtimeTypeAdapterFactory2 = RuntimeTypeAdapterFactory.of(JobstepApplicationHandling.class, "__type")
        .strictMode(strict)
        .registerSubtype(JobstepApplicationInstall.class, "JobstepApplicationInstall:#Telledex.Bms.Endpoints.Android")
        .registerSubtype(JobstepApplicationUninstall.class, "JobstepApplicationUninstall:#Telledex.Bms.Endpoints.Android");
    // If a new application handling step is added, it needs an entry both here and in the
    // JobStepInstanceAndroid factory, with identical labels. Otherwise it resolves through one
    // declared type but not the other.
    builder.registerTypeAdapterFactory(runtimeTypeAdapterFactory2);

    // Serves fields declared as JobstepConfiguration. The ten subtypes are the same configuration
    // job steps listed in the broader factory above, with the same labels, including the three
    // that use the Server.Endpoints.Android.Jobsteps namespace.
    final RuntimeTypeAdapterFactory<JobstepConfiguration> runtimeTypeAdapterFactory3 = RuntimeTypeAdapterFactory.of(JobstepConfiguration.class, "__type")
        .strictMode(strict)
        .registerSubtype(JobstepWifiSettingConfiguration.class, "JobstepWifiSettingConfiguration:#Telledex.Bms.Server.Endpoints.Android.Jobsteps")
        .registerSubtype(JobstepEmailConfiguration.class, "JobstepEmailConfiguration:#Telledex.Bms.Endpoints.Android")
        .registerSubtype(JobstepOtherSettingsConfiguration.class, "JobstepOtherSettingsConfiguration:#Telledex.Bms.Endpoints.Android")
        .registerSubtype(JobstepRestrictionConfiguration.class, "JobstepRestrictionConfiguration:#Telledex.Bms.Server.Endpoints.Android.Jobsteps")
        .registerSubtype(JobstepSecurityConfiguration.class, "JobstepSecurityConfiguration:#Telledex.Bms.Endpoints.Android")
        .registerSubtype(JobstepVpnConfiguration.class, "JobstepVpnConfiguration:#Telledex.Bms.Endpoints.Android")
        .registerSubtype(JobstepAPNConfiguration.class, "JobstepAPNConfiguration:#Telledex.Bms.Endpoints.Android")
        .registerSubtype(JobstepSCEPConfiguration.class, "JobstepSCEPConfiguration:#Telledex.Bms.Endpoints.Android")
        .registerSubtype(JobstepCertificateInstallation.class, "JobstepCertificateInstallation:#Telledex.Bms.Endpoints.Android")
        .registerSubtype(JobstepAppMgmtListConfiguration.class, "JobstepAppMgmtListConfiguration:#Telledex.Bms.Server.Endpoints.Android.Jobsteps");
    // Keep this list in step with the configuration entries of the JobStepInstanceAndroid factory.
    // A subtype present in only one of the two is matched only when the field's declared type is
    // that factory's base class.
    builder.registerTypeAdapterFactory(runtimeTypeAdapterFactory3);

    // Serves fields declared as JobstepInventory. It maps only the software and hardware inventory
    // steps, under the same labels used in the JobStepInstanceAndroid factory.
    final RuntimeTypeAdapterFactory<JobstepInventory> runtimeTypeAdapterFactory4 = RuntimeTypeAdapterFactory.of(JobstepInventory.class, "__type")
        .strictMode(strict)
        .registerSubtype(JobstepSoftwareInventory.class, "JobstepSoftwareInventory:#Telledex.Bms.Endpoints.Android")
        .registerSubtype(JobstepHardwareInventory.class, "JobstepHardwareInventory:#Telledex.Bms.Endpoints.Android");
    // The result types AndroidHardwareInventory and AndroidSoftwareInventory, registered under
    // ExecutionResult, are separate classes with their own labels. They are not interchangeable
    // with these inventory job steps.
    builder.registerTypeAdapterFactory(runtimeTypeAdapterFactory4);

    // Serves fields declared as ConfigurationDTO, meaning the profile configuration payloads. Ten
    // of the eleven labels use the Telledex.Bms.Common.Profile namespace.
    // AndroidOtherSettingsConfiguration sits one level deeper, under
    // Telledex.Bms.Common.Profile.Android, and must keep that suffix to be matched.
    final RuntimeTypeAdapterFactory<ConfigurationDTO> runtimeTypeAdapterFactory5 = RuntimeTypeAdapterFactory.of(ConfigurationDTO.class, "__type")
        .strictMode(strict)
        .registerSubtype(AndroidOtherSettingsConfiguration.class, "AndroidOtherSettingsConfiguration:#Telledex.Bms.Common.Profile.Android")
        .registerSubtype(GenericAPNConfiguration.class, "GenericAPNConfiguration:#Telledex.Bms.Common.Profile")
        .registerSubtype(GenericAppMgmtListConfiguration.class, "GenericAppMgmtListConfiguration:#Telledex.Bms.Common.Profile")
        .registerSubtype(GenericCertificateConfiguration.class, "GenericCertificateConfiguration:#Telledex.Bms.Common.Profile")
        .registerSubtype(GenericEmailConfiguration.class, "GenericEmailConfiguration:#Telledex.Bms.Common.Profile")
        .registerSubtype(GenericOtherSettingsConfiguration.class, "GenericOtherSettingsConfiguration:#Telledex.Bms.Common.Profile")
        .registerSubtype(GenericRestrictionConfiguration.class, "GenericRestrictionConfiguration:#Telledex.Bms.Common.Profile")
        .registerSubtype(GenericSCEPConfiguration.class, "GenericSCEPConfiguration:#Telledex.Bms.Common.Profile")
        .registerSubtype(GenericSecurityConfiguration.class, "GenericSecurityConfiguration:#Telledex.Bms.Common.Profile")
        .registerSubtype(GenericVpnConfiguration.class, "GenericVpnConfiguration:#Telledex.Bms.Common.Profile")
        .registerSubtype(GenericWifiConfiguration.class, "GenericWifiConfiguration:#Telledex.Bms.Common.Profile");
    // Each Generic*Configuration subtype is chosen purely by its "__type" label. For example,
    // "GenericWifiConfiguration:#Telledex.Bms.Common.Profile" yields GenericWifiConfiguration,
    // whatever other fields the JSON object carries.
    builder.registerTypeAdapterFactory(runtimeTypeAdapterFactory5);

    // Serves fields declared as SpecificConfiguration, the per-platform extensions. Every label
    // here ends in the Telledex.Bms.Common.Profile.ConfigurationDTOs.SpecificExtensions namespace.
    // For example,
    // "AndroidWifiSpecificConfiguration:#Telledex.Bms.Common.Profile.ConfigurationDTOs.SpecificExtensions"
    // selects AndroidWifiSpecificConfiguration.
    final RuntimeTypeAdapterFactory<SpecificConfiguration> runtimeTypeAdapterFactory6 = RuntimeTypeAdapterFactory.of(SpecificConfiguration.class, "__type")
        .strictMode(strict)
        .registerSubtype(SSExchangeSpecificConfiguration.class, "SSExchangeSpecificConfiguration:#Telledex.Bms.Common.Profile.ConfigurationDTOs.SpecificExtensions")
        .registerSubtype(SSRestrictionSpecificConfiguration.class, "SSRestrictionSpecificConfiguration:#Telledex.Bms.Common.Profile.ConfigurationDTOs.SpecificExtensions")
        .registerSubtype(AndroidRestrictionSpecificConfiguration.class, "AndroidRestrictionSpecificConfiguration:#Telledex.Bms.Common.Profile.ConfigurationDTOs.SpecificExtensions")
        .registerSubtype(SSSecuritySpecificConfiguration.class, "SSSecuritySpecificConfiguration:#Telledex.Bms.Common.Profile.ConfigurationDTOs.SpecificExtensions")
        .registerSubtype(AndroidSecuritySpecificConfiguration.class, "AndroidSecuritySpecificConfiguration:#Telledex.Bms.Common.Profile.ConfigurationDTOs.SpecificExtensions")
        .registerSubtype(AndroidEnterpriseOtherSettingsSpecificConfiguration.class, "AndroidEnterpriseOtherSettingsSpecificConfiguration:#Telledex.Bms.Common.Profile.ConfigurationDTOs.SpecificExtensions")
        .registerSubtype(AndroidEnterpriseRestrictionSpecificConfiguration.class, "AndroidEnterpriseRestrictionSpecificConfiguration:#Telledex.Bms.Common.Profile.ConfigurationDTOs.SpecificExtensions")
        .registerSubtype(AndroidEnterpriseSecuritySpecificConfiguration.class, "AndroidEnterpriseSecuritySpecificConfiguration:#Telledex.Bms.Common.Profile.ConfigurationDTOs.SpecificExtensions")
        .registerSubtype(AndroidOtherSettingsSpecificConfiguration.class, "AndroidOtherSettingsSpecificConfiguration:#Telledex.Bms.Common.Profile.ConfigurationDTOs.SpecificExtensions")
        .registerSubtype(AndroidWifiSpecificConfiguration.class, "AndroidWifiSpecificConfiguration:#Telledex.Bms.Common.Profile.ConfigurationDTOs.SpecificExtensions")
        .registerSubtype(AndroidEnterpriseWifiSpecificConfiguration.class, "AndroidEnterpriseWifiSpecificConfiguration:#Telledex.Bms.Common.Profile.ConfigurationDTOs.SpecificExtensions")
        .registerSubtype(AndroidAPNSpecificConfiguration.class, "AndroidAPNSpecificConfiguration:#Telledex.Bms.Common.Profile.ConfigurationDTOs.SpecificExtensions")
        .registerSubtype(AndroidEnterpriseAPNSpecificConfiguration.class, "AndroidEnterpriseAPNSpecificConfiguration:#Telledex.Bms.Common.Profile.ConfigurationDTOs.SpecificExtensions");
    // The plain Android and Android Enterprise variants of the same area, such as
    // AndroidWifiSpecificConfiguration and AndroidEnterpriseWifiSpecificConfiguration, are
    // distinct classes with distinct labels. The label alone decides which one is built.
    builder.registerTypeAdapterFactory(runtimeTypeAdapterFactory6);

    // Serves fields declared as ManagedProperty. It maps six property kinds under the
    // Telledex.Bms.Common.Data.AppConfiguration.Android namespace.
    final RuntimeTypeAdapterFactory<ManagedProperty> runtimeTypeAdapterFactory7 = RuntimeTypeAdapterFactory.of(ManagedProperty.class, "__type")
        .strictMode(strict)
        .registerSubtype(ManagedBoolProperty.class, "ManagedBoolProperty:#Telledex.Bms.Common.Data.AppConfiguration.Android")
        .registerSubtype(ManagedBundleArrayProperty.class, "ManagedBundleArrayProperty:#Telledex.Bms.Common.Data.AppConfiguration.Android")
        .registerSubtype(ManagedBundleProperty.class, "ManagedBundleProperty:#Telledex.Bms.Common.Data.AppConfiguration.Android")
        .registerSubtype(ManagedIntegerProperty.class, "ManagedIntegerProperty:#Telledex.Bms.Common.Data.AppConfiguration.Android")
        .registerSubtype(ManagedStringArrayProperty.class, "ManagedStringArrayProperty:#Telledex.Bms.Common.Data.AppConfiguration.Android")
        .registerSubtype(ManagedStringProperty.class, "ManagedStringProperty:#Telledex.Bms.Common.Data.AppConfiguration.Android");
    // The "__type" label is the only thing here that selects which of the six ManagedProperty
    // subclasses is instantiated for an entry.
    builder.registerTypeAdapterFactory(runtimeTypeAdapterFactory7);

    // Serves fields declared as GenericStreamTransferBase. It maps the request and the request
    // result classes under the Telledex.Core.Portables namespace.
    final RuntimeTypeAdapterFactory<GenericStreamTransferBase> runtimeTypeAdapterFactory8 = RuntimeTypeAdapterFactory.of(GenericStreamTransferBase.class, "__type")
        .strictMode(strict)
        .registerSubtype(GenericRequest.class, "GenericRequest:#Telledex.Core.Portables")
        .registerSubtype(GenericRequestResult.class, "GenericRequestResult:#Telledex.Core.Portables");
    // This is the last polymorphic factory. The registrations below bind adapters to single
    // concrete classes instead of to a base class and its registered subtypes.
    builder.registerTypeAdapterFactory(runtimeTypeAdapterFactory8);


    // registerTypeAdapter binds each object to exactly the named class, not its subclasses. Gson
    // accepts only a JsonSerializer, JsonDeserializer, InstanceCreator or TypeAdapter here and
    // throws IllegalArgumentException at registration for anything else. A serializer class that
    // stopped implementing one of these would fail in this method, before the Gson is built.
    builder.registerTypeAdapter(ComplianceRuleOrIncidentType.class, new ComplianceRuleOrIncidentTypeSerializer());
    builder.registerTypeAdapter(ErrorCode.class, new ErrorCodeSerializer());
    builder.registerTypeAdapter(RequestStatus.class, new RequestStatusSerializer());
    builder.registerTypeAdapter(RequestType.class, new RequestTypeSerializer());
    builder.registerTypeAdapter(AppMgmtListType.class, new AppMgmtListTypeSerializer());
    builder.registerTypeAdapter(SCEPRequestStatus.class, new SCEPRequestStatusSerializer());

    // These enum adapters cover Android Enterprise policies, APN, mail sync, permission, browser,
    // certificate, password, VPN, Wi-Fi, proxy and biometric settings. For each listed class, the
    // mapping defined by its serializer replaces Gson's built-in handling, which would otherwise
    // use the constant name or its @SerializedName value.
    builder.registerTypeAdapter(AndroidEnterpriseAppUpdatePolicy.class, new AndroidEnterpriseAppUpdatePolicySerializer());
    builder.registerTypeAdapter(AndroidEnterpriseSecurityDeviceOption.class, new AndroidEnterpriseSecurityDeviceOptionSerializer());
    builder.registerTypeAdapter(AndroidEnterpriseSecurityWorkProfileOption.class, new AndroidEnterpriseSecurityWorkProfileOptionSerializer());
    builder.registerTypeAdapter(AndroidEnterpriseSystemUpdatePolicy.class, new AndroidEnterpriseSystemUpdatePolicySerializer());
    builder.registerTypeAdapter(APNAuthenticationType.class, new APNAuthenticationTypeSerializer());
    builder.registerTypeAdapter(APNIPType.class, new APNIPTypeSerializer());
    builder.registerTypeAdapter(APNProtocol.class, new APNProtocolSerializer());
    builder.registerTypeAdapter(MVNOType.class, new MVNOTypeSerializer());
    builder.registerTypeAdapter(SyncLookback.class, new SyncLookbackSerializer());
    builder.registerTypeAdapter(SyncInterval.class, new SyncIntervalSerializer());
    builder.registerTypeAdapter(RoamingSyncSchedule.class, new RoamingSyncScheduleSerializer());
    builder.registerTypeAdapter(RetrivalSize.class, new RetrivalSizeSerializer());
    builder.registerTypeAdapter(PermissionGrantState.class, new PermissionGrantStateSerializer());
    builder.registerTypeAdapter(PermissionPolicy.class, new PermissionPolicySerializer());
    builder.registerTypeAdapter(SafariCookiesSetting.class, new SafariCookiesSettingSerializer());
    builder.registerTypeAdapter(KeepWifiOnDuringSleepSetting.class, new KeepWifiOnDuringSleepSettingSerializer());
    builder.registerTypeAdapter(ScanningForDeceptiveAppsSetting.class, new ScanningForDeceptiveAppsSettingSerializer());
    builder.registerTypeAdapter(AlternativeNameType.class, new AlternativeNameTypeSerializer());
    // PasswordQuality and PasswordQualityAndroid12 are separate classes with separate serializers.
    // Because registration binds to an exact class, the adapter on one line has no effect on the
    // other.
    builder.registerTypeAdapter(PasswordQuality.class, new PasswordQualitySerializer());
    builder.registerTypeAdapter(PasswordQualityAndroid12.class, new PasswordQualityAndroid12Serializer());
    builder.registerTypeAdapter(PasswordStrategy.class, new PasswordStrategySerializer());
    builder.registerTypeAdapter(VpnType.class, new VpnTypeSerializer());
    builder.registerTypeAdapter(WifiNetworkSecurity.class, new WifiNetworkSecuritySerializer());
    builder.registerTypeAdapter(ProxyTypes.class, new ProxyTypesSerializer());
    builder.registerTypeAdapter(WifiNetworkSecurityEapMethod.class, new WifiNetworkSecurityEapMethodSerializer());
    // This is the last enum registration. An enum type used in these objects but missing from this
    // list falls back to Gson's built-in enum handling, so its JSON form would differ from the
    // types registered here.
    builder.registerTypeAdapter(BiometricAuthentication.class, new BiometricAuthenticationSerializer());

    // create takes a snapshot of everything registered on the builder. Each call to getGson builds
    // new factory, adapter and Gson instances. Gson instances are immutable and thread-safe, so a
    // caller can keep and share the returned one instead of rebuilding it.
    return builder.create();

  }
}
