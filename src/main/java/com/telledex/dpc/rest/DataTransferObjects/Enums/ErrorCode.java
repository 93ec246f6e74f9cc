/*
 * Result and failure codes carrying fixed integer values, from OK at 0 through failure kinds
 * numbered 1 to 78, plus UnknownErrorCode at -1.
 */
package com.telledex.dpc.rest.DataTransferObjects.Enums;

public enum ErrorCode
{
    /**
     * This is the only zero code; every other constant except UnknownErrorCode is positive.
     */
    OK(0),
    RemoteWipe(1),
    ScreenLock(2),
    MessageShow(3),
    AppInstallFileNotFound(4),
    AppInstallFileCannotBeDownloaded(5),
    AppInstallDeclined(6),
    AppUninstallNotFound(7),
    AppUninstallDeclined(8),
    AdminNotActive(9),
    HardwareInventory(10),
    SoftwareInventory(11),
    PolicyConfiguration(12),
    WifiConfiguration(13),
    UnknownTask(14),
    TargetpathNotExistsOrNotCreated(15),
    MalformedDownloadUrl(16),
    JobHasFailedSteps(17),
    AppInstallError(18),
    UnableToAccessSDCard(19),
    AppUninstallError(20),
    AppIsSystemAppInstall(21),
    AppIsSystemAppUninstall(22),
    AppAlreadyInstalled(23),
    AppNotInstalled(24),
    UnknownJobstep(25),
    NoJobSteps(26),
    GlobalTimeout(27),
    RemoteWipeWarn(28),
    UnableToAddExchangeAccount(29),
    StoreInstallStarted(30),
    ExchangeConfigurationDeclinedByUser(31),
    EncryptionDeclinedByUser(32),
    EncryptionNotPossible(33),
    StorageEncryptionFailed(34),
    UnsupportedOperation(35),
    ExchangeAccountRemoveFailed(36),
    ServerNotReachable(37),
    NotEnrolledAndEnrolling(38),
    NoConnection(39),
    ServerURLNotFound(40),
    MultipleJobstepExecutionFailed(41),
    RestrictionConfigurationFailed(42),
    SecurityConfigurationFailed(43),
    ErrorUninstallingProfile(44),
    SslThumbprintCheckFailed(45),
    NoTrustedSslThumbprintStored(46),
    AppAlreadyInstalledNewerVersion(47),
    SamsungCommunicationError(48),
    ELMLicenseActivationError(49),
    SCEPCertificateCommonError(50),
    SCEPCertificateServiceError(51),
    SCEPCertificateInstallationError(52),
    VPNConfiguration(53),
    CACertInstallationError(54),
    AppNotDeviceOwnerError(55),
    AppMgmtListInstallationError(56),
    ELMcouldNotBeActivated(57),
    ConfigurationFailed(58),
    UnknownJobstepDPC(59),
    AppPermissionsError(60),
    AppIsDeviceAdmin(61),
    SetPasswordFailed(62),
    MissingPlatformSpecificConfig(63),
    RequiresAndroid9(64),
    ApnInstallFailed(65),
    ApnErrorInApnType(66),
    ApnErrorInNetworkType(67),
    UnknownDtoProperty(68),
    WiFiNoLocationGlobalUninstall(69),
    WiFiNoLocationBackgroundPermissionUninstall(70),
    WiFiNoFineLocationWPUninstall(71),
    WiFiNoControlPermissionUninstall(72),
    WiFiNoControlPermissionInstall(73),
    WiFiDeleteFailedForWorkProfile(74),
    APNProfileJobForWorkProfileNotPossible(75),
    AppNotProfileOwnerError(76),
    NotAllDedicatedDeviceAppsInstalled(77),
    WiFiStaticIpFailedIncompatibleAndroidVersion(78),
    /**
     * This is the only negative code, and its ordinal is 79, so unlike every constant above, its
     * getValue() differs from its ordinal().
     */
    UnknownErrorCode(-1);

    /**
     * Assigned only in the constructor and never changed afterwards, so each constant's code stays
     * fixed.
     */
    private int value;

    /**
     * Stores the number given beside each constant; nothing here checks uniqueness, so a new
     * constant must take an unused code such as 79.
     */
    ErrorCode(int value)
    {
        this.value = value;
    }

    /**
     * Returns the declared code, which for OK through WiFiStaticIpFailedIncompatibleAndroidVersion
     * equals its position, 0 to 78, with no gaps or repeats.
     */
    public int getValue()
    {
        return value;
    }
}
