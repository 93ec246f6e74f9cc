package com.google.android.apps.work.dpcsupport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import com.telledex.dpc.DeviceAdminReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBinder;

/**
 * Each test gets a fresh application, so the device owner, the installed packages and the uid
 * table are set up again here.
 */
@RunWith(RobolectricTestRunner.class)
public class ManagedConfigurationsSupportTest {
    private static final int PLAY_STORE_UID = 10100;
    private static final int OTHER_APP_UID = 10200;

    private final Application app = RuntimeEnvironment.getApplication();
    private final ComponentName admin = DeviceAdminReceiver.getComponentName(app);
    private final DevicePolicyManager devicePolicyManager = app.getSystemService(DevicePolicyManager.class);

    /** Sends managed configurations for com.example.app to the bound proxy service, as the app with this uid. */
    private void sendConfiguration(Messenger proxy, int callingUid, String server) throws Exception {
        Bundle restrictions = new Bundle();
        restrictions.putString("server", server);
        Bundle data = new Bundle();
        data.putString("packageName", "com.example.app");
        data.putBundle("applicationRestrictions", restrictions);
        Message message = Message.obtain();
        message.setData(data);
        // The service reads the sender's uid from Binder when it handles the message, so the uid
        // must be set before send.
        ShadowBinder.setCallingUid(callingUid);
        proxy.send(message);
        // send only queues the message on the service's handler. Idling the main looper delivers
        // it before the assertions run.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void playStoreSetsManagedConfigurationsThroughTheProxyOnceEnabled() throws Exception {
        // The device: this app is device owner; the Play Store is signed with Google's release key.
        shadowOf(devicePolicyManager).setDeviceOwner(admin);
        PackageInfo playStore = new PackageInfo();
        playStore.packageName = "com.android.vending";
        playStore.applicationInfo = new ApplicationInfo();
        playStore.applicationInfo.uid = PLAY_STORE_UID;
        playStore.signingInfo = Shadow.newInstanceOf(SigningInfo.class);
        // The Play Store's signing info carries the release key, so its uid can be accepted once
        // configurations are enabled.
        shadowOf(playStore.signingInfo).setSignatures(new Signature[] {Constants.PLAY_STORE_RELEASE_KEY});
        shadowOf(app.getPackageManager()).installPackage(playStore);
        // These uid-to-package entries let the service map a calling uid to a package name.
        // Without them, neither uid resolves.
        shadowOf(app.getPackageManager()).setPackagesForUid(PLAY_STORE_UID, "com.android.vending");
        shadowOf(app.getPackageManager()).setPackagesForUid(OTHER_APP_UID, "com.example.other");
        Messenger proxy = new Messenger(Robolectric.buildService(ManagedConfigurationsProxyService.class).create().get().onBind(new Intent()));

        // Before enableManagedConfigurations, even the Play Store's message must leave the
        // restrictions empty.
        sendConfiguration(proxy, PLAY_STORE_UID, "https://before.example.com");
        assertTrue(devicePolicyManager.getApplicationRestrictions(admin, "com.example.app").isEmpty());

        new ManagedConfigurationsSupport(app, admin).enableManagedConfigurations();
        // Once enabled, a uid from any other package is still ignored.
        sendConfiguration(proxy, OTHER_APP_UID, "https://other.example.com");
        assertTrue(devicePolicyManager.getApplicationRestrictions(admin, "com.example.app").isEmpty());
        sendConfiguration(proxy, PLAY_STORE_UID, "https://play.example.com");
        assertEquals("https://play.example.com", devicePolicyManager.getApplicationRestrictions(admin, "com.example.app").getString("server"));
    }
}
