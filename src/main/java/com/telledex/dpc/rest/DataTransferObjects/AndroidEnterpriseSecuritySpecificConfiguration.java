/*
 * Carries lock screen and password policy in two parallel sets: unprefixed fields for the device
 * and WP-prefixed counterparts for the work profile, plus mode switches and option enums. Apart
 * from $type no field has an initializer, so booleans start false, ints 0 and objects null.
 */
package com.telledex.dpc.rest.DataTransferObjects;

import com.telledex.dpc.rest.DataTransferObjects.Enums.AndroidEnterpriseSecurityDeviceOption;
import com.telledex.dpc.rest.DataTransferObjects.Enums.AndroidEnterpriseSecurityWorkProfileOption;
import com.telledex.dpc.rest.DataTransferObjects.Enums.PasswordQuality;
import com.telledex.dpc.rest.DataTransferObjects.Enums.PasswordQualityAndroid12;
import com.telledex.dpc.rest.DataTransferObjects.Enums.PasswordStrategy;

public class AndroidEnterpriseSecuritySpecificConfiguration extends SpecificConfiguration {
    public String $type = "Telledex.Bms.Common.Profile.ConfigurationDTOs." +
            "SpecificExtensions.AndroidEnterpriseSecuritySpecificConfiguration, Telledex.Bms.Common";

    public boolean keyguardDisableFingerprint;
    public boolean keyguardDisableSecureCamera;
    public boolean keyguardDisableSecureNotifications;
    public boolean keyguardDisableFace;
    public boolean keyguardDisableTrustAgents;
    public boolean keyguardDisableIris;
    public boolean keyguardDisableUnredactedNotifications;
    public boolean keyguardDisableShortcutsAll;

    /**
     * Two quality fields exist side by side, one typed by the Android 12 enum and one by the older
     * enum; this class does not tie them together.
     */
    public PasswordQualityAndroid12 PasswordQualityAndroid12;
    public PasswordQuality PasswordQuality;
    public PasswordStrategy passwordStrategy;
    /**
     * The password and the reset token are held as plain String fields; the token's name marks it
     * as Base64 text, which this class does not check.
     */
    public String password;
    public String resetPasswordTokenBase64;
    public int minimalQuantityLetters;
    public int minimalQuantityLargeLetters;
    public int minimalQuantitySmallLetters;
    public int minimalQuantityNonLetters;
    public int minimalQuantityNumbers;
    public int minimalQuantitySpecialCharacters;
    /**
     * Minimum counts and length are ints, so an absent value reads as 0.
     */
    public int MinimalPasswordLength;

    public boolean FullyManagedIsActive;
    public boolean DedicatedDeviceIsActive;
    public boolean WorkProfileIsActive;

    public AndroidEnterpriseSecurityWorkProfileOption AndroidEnterpriseSecurityWorkProfileOption;
    public PasswordStrategy WPPasswordStrategy;

    public boolean WPKeyguardDisableFingerprint;
    public boolean WPKeyguardDisableFace;
    public boolean WPKeyguardDisableIris;
    public boolean WPKeyguardDisableUnredactedNotifications;
    public PasswordQualityAndroid12 WPPasswordQualityAndroid12;
    public PasswordQuality WPPasswordQuality;
    public String WPPassword;
    public int WPMinimalQuantityLetters;
    public int WPMinimalQuantityLargeLetters;
    public int WPMinimalQuantitySmallLetters;
    public int WPMinimalQuantityNonLetters;
    public int WPMinimalQuantityNumbers;
    public int WPMinimalQuantitySpecialCharacters;
    /**
     * Retry, timeout, validity and history limits exist only in the work profile set; the device
     * set has no such fields here.
     */
    public int WPMaximalFailedRetries;
    public int WPDisplayLockTimeout;
    public int WPPasswordValidity;
    public int WPPasswordHistory;
    public int WPMinimalPasswordLength;

    public boolean AndroidEnterpriseProfileV2;

    public  AndroidEnterpriseSecurityDeviceOption AndroidEnterpriseSecurityDeviceOption;

    public transient String __type;

}
