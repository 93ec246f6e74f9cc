package com.telledex.dpc.controller.jobStepExecutionController;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.telephony.data.ApnSetting;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowDevicePolicyManager;
import org.robolectric.util.ReflectionHelpers;

/**
 * Test shadow: Robolectric's DevicePolicyManager plus the device owner policies it lacks, kept as
 * the platform keeps them: the required password complexity and the override APNs (ids given on add).
 */
@Implements(DevicePolicyManager.class)
public class PolicyManagerShadow extends ShadowDevicePolicyManager {
    private static int requiredPasswordComplexity;
    private static final Map<Integer, ApnSetting> overrideApns = new TreeMap<>();
    static boolean overrideApnsEnabled;
    private static int lastApnId;

    @Resetter
    public static void resetPolicies() {
        ShadowDevicePolicyManager.reset();
        requiredPasswordComplexity = DevicePolicyManager.PASSWORD_COMPLEXITY_NONE;
        overrideApns.clear();
        overrideApnsEnabled = false;
    }

    @Implementation
    protected void setRequiredPasswordComplexity(int complexity) {
        requiredPasswordComplexity = complexity;
    }

    @Implementation
    protected int getRequiredPasswordComplexity() {
        return requiredPasswordComplexity;
    }

    @Implementation
    protected int addOverrideApn(ComponentName admin, ApnSetting apnSetting) {
        ReflectionHelpers.setField(apnSetting, "mId", ++lastApnId);
        overrideApns.put(lastApnId, apnSetting);
        return lastApnId;
    }

    @Implementation
    protected boolean updateOverrideApn(ComponentName admin, int apnId, ApnSetting apnSetting) {
        if (!overrideApns.containsKey(apnId)) {
            return false;
        }
        ReflectionHelpers.setField(apnSetting, "mId", apnId);
        overrideApns.put(apnId, apnSetting);
        return true;
    }

    @Implementation
    protected boolean removeOverrideApn(ComponentName admin, int apnId) {
        return overrideApns.remove(apnId) != null;
    }

    @Implementation
    protected List<ApnSetting> getOverrideApns(ComponentName admin) {
        return new ArrayList<>(overrideApns.values());
    }

    @Implementation
    protected void setOverrideApnsEnabled(ComponentName admin, boolean enabled) {
        overrideApnsEnabled = enabled;
    }
}
