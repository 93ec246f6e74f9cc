package com.telledex.dpc.main;

import android.content.Context;

import com.telledex.dpc.DeviceAdminReceiver;
import com.telledex.dpc.common.PreferencesUtil;
import com.telledex.dpc.common.Version;

/**
 * When we update our agent on a device, we take measures to ensure that we don't lose configured restrictions.
 */
public class UpgradeManagement
{

    private final Context context;
    private final PreferencesUtil mPrefsUtil;
    private final Version version212;

    public UpgradeManagement(Context context, PreferencesUtil prefsUtil){
        this.context = context;
        mPrefsUtil = prefsUtil;
        // Threshold 21.2.0 that both versions are compared against in checkUpgradeManagement.
        version212 = new Version(21,2,0);
    }

    /**
     * If either the old or the new version is 21.R2 or below, the restriction set for versions below 21.R2 is managed.
     * @param oldReleaseOrProfileVersion the version of the old agent (before the update)
     * @param newReleaseVersion the version of the new agent (after the updates)
     */
    public void checkUpgradeManagement(Version oldReleaseOrProfileVersion, Version newReleaseVersion){
        // compareVersion(...) < 1 means less than or equal to 21.2.0, for example 21.2.0 or
        // 20.4.0. If either version is null, nothing happens.
        if(oldReleaseOrProfileVersion != null && newReleaseVersion != null &&
                (oldReleaseOrProfileVersion.compareVersion(version212) < 1 ||
                        newReleaseVersion.compareVersion(version212) < 1)) {
            manageAERestrictionSetBelow212();
        }
    }

    /**
     * Applies the default restrictions for versions below 21.R2 unless the AE default restriction set was already applied.
     */
    public void manageAERestrictionSetBelow212(){

        // The preference flag guards against overwriting an already applied AE default restriction
        // set. A missing key reads as false.
        if(!mPrefsUtil.getBoolean("android enterprise default restriction set")) {
            //set ‘SetBelow212’
            DeviceAdminReceiver.setDefaultRestrictionsForVersionBelowFor21R2(context);
        }
    }
}
