/*
 * Reads current policy settings into string maps and tells whether a password policy is set. Each
 * getter makes a new logic object and an empty HashMap for that call, lets the logic object fill
 * the map and returns it. Nothing is shared between calls.
 */
package com.telledex.dpc.controller.controllerutility;

import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.os.Build;

import com.telledex.dpc.controller.logic.OtherSettingsProfileLogic;
import com.telledex.dpc.controller.logic.RestrictionProfileLogic;
import com.telledex.dpc.controller.logic.SecurityProfileLogic;

import java.util.HashMap;

public class PolicyUtility {
    public static HashMap<String, String> getOtherSettingsConfiguration(Context context) {
        OtherSettingsProfileLogic profileLogic = new OtherSettingsProfileLogic(context);
        HashMap<String, String> mp = new HashMap<String, String>();
        profileLogic.getSpecificAndroidEnterpriseSettings(mp);

        return mp;
    }

    public static HashMap<String, String> getRestrictionConfiguration(Context context) {
        RestrictionProfileLogic profileLogic = new RestrictionProfileLogic(context);
        HashMap<String, String> mp = new HashMap<String, String>();
        profileLogic.getSpecificAndroidEnterpriseSettings(mp);

        return mp;
    }

    public static HashMap<String, String> getSecurityConfiguration(Context context) {
        SecurityProfileLogic securityProfileLogic = new SecurityProfileLogic(context);
        HashMap<String, String> mp = new HashMap<String, String>();
        // Generic settings go in first and the enterprise-specific ones after them. If both write
        // the same key, HashMap.put keeps the later value.
        securityProfileLogic.getGenericSecuritySettings(mp);
        securityProfileLogic.getAndroidEnterpriseSecuritySpecificConfiguration(mp);
        return mp;
    }

    public static boolean isPasswordPolicyDefined(DevicePolicyManager dpm, Context context) {
        SecurityProfileLogic logic = new SecurityProfileLogic(context);
        // Up to Android 11 only the quality is checked, because getRequiredPasswordComplexity
        // exists from Android 12 (API 31).
        if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.R) { //30
            return logic.getPasswordQualitySafe(dpm) > 0;
        }

        // From API 31, a positive quality or a required complexity above PASSWORD_COMPLEXITY_NONE
        // (0) counts as a defined policy.
        return logic.getPasswordQualitySafe(dpm) > 0 || dpm.getRequiredPasswordComplexity() > 0;
    }
}
