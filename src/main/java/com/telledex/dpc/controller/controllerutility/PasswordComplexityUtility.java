/*
 * Converts in both directions between Android password complexity levels and the
 * PasswordQualityAndroid12 enum. Values with no counterpart become unknown on the way in and -1 on
 * the way out, and -1 maps back to unknown.
 */
package com.telledex.dpc.controller.controllerutility;

import android.app.admin.DevicePolicyManager;
import android.os.Build;

import com.telledex.dpc.rest.DataTransferObjects.Enums.PasswordQualityAndroid12;

public class PasswordComplexityUtility {
    /**
     * Returns getValue() of the enum chosen by getBmsValueForSpecificConstantAsEnum, so an
     * unrecognised platform value yields the value of unknown.
     */
    public static int getBmsValueForSpecificConstant(int quality) {
        return getBmsValueForSpecificConstantAsEnum(quality).getValue();
    }

    public static PasswordQualityAndroid12 getBmsValueForSpecificConstantAsEnum(int qualityAsInt) {
            switch(qualityAsInt) {
                case DevicePolicyManager.PASSWORD_COMPLEXITY_NONE:
                    return PasswordQualityAndroid12.none;
                case DevicePolicyManager.PASSWORD_COMPLEXITY_LOW:
                    return PasswordQualityAndroid12.low;
                case DevicePolicyManager.PASSWORD_COMPLEXITY_MEDIUM:
                    return PasswordQualityAndroid12.medium;
                case DevicePolicyManager.PASSWORD_COMPLEXITY_HIGH:
                    return PasswordQualityAndroid12.high;
                default:
                    return PasswordQualityAndroid12.unknown;
            }
    }

    public static int getPlattformSpecificConstant(PasswordQualityAndroid12 complexity) {
        // The PASSWORD_COMPLEXITY_* constants exist from Android 10 (API 29), so on older releases
        // every input, even high, gives -1.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ) {
            // unknown has no case and drops out of the switch to -1, and a null argument throws
            // NullPointerException here.
            switch (complexity) {
                case none:
                    return DevicePolicyManager.PASSWORD_COMPLEXITY_NONE;
                case low:
                    return DevicePolicyManager.PASSWORD_COMPLEXITY_LOW;
                case medium:
                    return DevicePolicyManager.PASSWORD_COMPLEXITY_MEDIUM;
                case high:
                    return DevicePolicyManager.PASSWORD_COMPLEXITY_HIGH;
            }
        }
        return -1;  // below Android 10 or unknown complexity
    }
}
