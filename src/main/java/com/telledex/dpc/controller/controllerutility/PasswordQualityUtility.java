/*
 * Converts in both directions between Android password quality constants and the PasswordQuality
 * enum, with no API level check. Unlisted platform values, such as PASSWORD_QUALITY_UNSPECIFIED or
 * PASSWORD_QUALITY_NUMERIC_COMPLEX, map to unknown. unknown maps to -1, which maps back to
 * unknown.
 */
package com.telledex.dpc.controller.controllerutility;

import android.app.admin.DevicePolicyManager;

import com.telledex.dpc.rest.DataTransferObjects.Enums.PasswordQuality;

/**
 * Maps password quality between BMS values and platform constants.
 */
public class PasswordQualityUtility {
    /**
     * Delegates to the enum mapping and returns its getValue(). For example,
     * PASSWORD_QUALITY_NUMERIC yields the value of numeric.
     */
    public static int getBmsValueForSpecificConstant(int quality) {
        return getBmsValueForSpecificConstantAsEnum(quality).getValue();
    }

    /**
     * Matches exact constants only. A value that lies between two platform quality levels is not
     * rounded to either one and becomes unknown.
     */
    public static PasswordQuality getBmsValueForSpecificConstantAsEnum(int qualityAsInt) {
            switch(qualityAsInt) {
                case DevicePolicyManager.PASSWORD_QUALITY_SOMETHING:
                    return PasswordQuality.something;
                case DevicePolicyManager.PASSWORD_QUALITY_NUMERIC:
                    return PasswordQuality.numeric;
                case DevicePolicyManager.PASSWORD_QUALITY_ALPHABETIC:
                    return PasswordQuality.alphabetic;
                case DevicePolicyManager.PASSWORD_QUALITY_ALPHANUMERIC:
                    return PasswordQuality.alphanumeric;
                case DevicePolicyManager.PASSWORD_QUALITY_COMPLEX:
                    return PasswordQuality.complex;
                default:
                    return PasswordQuality.unknown;
            }
    }

    public static int getPlattformSpecificConstant(PasswordQuality quality) {
            // unknown has no case and drops out to -1, and a null quality throws
            // NullPointerException at the switch.
            switch(quality) {
                case something:
                    return DevicePolicyManager.PASSWORD_QUALITY_SOMETHING;
                case numeric:
                    return DevicePolicyManager.PASSWORD_QUALITY_NUMERIC;
                case alphabetic:
                    return DevicePolicyManager.PASSWORD_QUALITY_ALPHABETIC;
                case alphanumeric:
                    return DevicePolicyManager.PASSWORD_QUALITY_ALPHANUMERIC;
                case complex:
                    return DevicePolicyManager.PASSWORD_QUALITY_COMPLEX;
            }

        return -1;  // unknown quality
    }
}
