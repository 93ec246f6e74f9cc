/*
 * A step describing a dedicated-device setup: an app id list, admin-mode settings, six
 * LockTaskFeature flags, screen flags, and template and compatibility options. Booleans start
 * false and AdminModeDuration starts at 0 until set.
 */
package com.telledex.dpc.rest.DataTransferObjects;

import java.util.ArrayList;

public class JobstepManageDedicatedDeviceMode extends JobStepInstanceAndroid {
    public ArrayList<String> AppIdentifierList = new ArrayList<>();
    public int AdminModeDuration;
    /**
     * Holds a hash string rather than a password; the hashing scheme is decided by whatever fills
     * it.
     */
    public String AdminPasswordHash;
    public String CustomHtmlTemplate;
    public boolean EnableAdminMode;
    public boolean KeepScreenOn;
    public String KeyCombination;
    public boolean LockTaskFeatureGlobalActions;
    public boolean LockTaskFeatureHome;
    public boolean LockTaskFeatureKeyguard;
    public boolean LockTaskFeatureNotifications;
    public boolean LockTaskFeatureOverview;
    public boolean LockTaskFeatureSystemInfo;
    public boolean StayOnWhilePluggedIn;
    public boolean TapMode;
    public transient String __type;
    public String $type = "Telledex.Bms.Endpoints.Android.JobstepManageDedicatedDeviceMode, bServer";
    public boolean WebAppCompatibilityMode;
}
