package com.telledex.dpc.receiver;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.telledex.dpc.common.PreferencesUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ProfileProvisionedReceiverTest {

    @Test
    public void personalInstanceForgetsTheEnrollmentAndDisablesItself() {
        Context context = RuntimeEnvironment.getApplication();
        PreferencesUtil prefs = new PreferencesUtil(context);
        // Both values start out non-empty, so the checks below show that the receiver cleared
        // them.
        prefs.save("server_address", "mdm.example.com:443");
        prefs.save("one_time_token", "1234");

        // The broadcast carries no extras.
        context.sendBroadcast(new Intent(DevicePolicyManager.ACTION_MANAGED_PROFILE_PROVISIONED));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("", prefs.get("server_address"));
        assertEquals("", prefs.get("one_time_token"));
        // The whole application ends up disabled, not just the receiver component.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                context.getPackageManager().getApplicationEnabledSetting(context.getPackageName()));
    }
}
