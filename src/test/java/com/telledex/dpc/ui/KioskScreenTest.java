package com.telledex.dpc.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.work.Configuration;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.telledex.dpc.DeviceAdminReceiver;
import com.telledex.dpc.R;
import com.telledex.dpc.common.FileUtil;
import com.telledex.dpc.common.PreferencesUtil;
import com.telledex.dpc.common.SharedPreferenceCryptoHandler;
import com.telledex.dpc.controller.constants.NotificationEnum;
import com.telledex.dpc.controller.logic.ManageDedicatedDeviceLogic;
import com.telledex.dpc.ui.activities.DedicatedDeviceModeActivity;
import com.telledex.dpc.ui.fragments.PasswordDialogFragment;
import com.telledex.stub.device.AndroidKeyStoreProvider;

import at.favre.lib.crypto.bcrypt.BCrypt;

import java.security.Security;
import java.time.Duration;
import java.util.Base64;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The kiosk home, started as HOME by the dedicated device mode, and its admin password dialog. */
@RunWith(RobolectricTestRunner.class)
public class KioskScreenTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final PreferencesUtil prefs = new PreferencesUtil(app);

    @Before
    public void dedicatedDevice() throws Exception {
        // The provider is registered for the whole JVM and outlives each test, so it is added only
        // when missing. The encrypted preference below needs it.
        if (Security.getProvider("AndroidKeyStore") == null) {
            Security.addProvider(new AndroidKeyStoreProvider());
        }
        // Work enqueued while starting the kiosk runs inline on a synchronous executor.
        WorkManagerTestInitHelper.initializeTestWorkManager(app, new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
        // The app is set as device owner, as it is on an enrolled dedicated device.
        shadowOf((DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE)).setDeviceOwner(new ComponentName(app, DeviceAdminReceiver.class));
        // The loop variable hides the app field, hence this.app below.
        for (String app : new String[]{"com.example.mail", "com.example.maps"}) {
            PackageInfo info = new PackageInfo();
            info.packageName = app;
            info.applicationInfo = new ApplicationInfo();
            info.applicationInfo.packageName = app;
            // substring(12) drops the 12 characters of "com.example.", giving the labels "mail"
            // and "maps". "mail" sorts first, which fixes the order checked in the test.
            info.applicationInfo.nonLocalizedLabel = app.substring(12);
            shadowOf(this.app.getPackageManager()).installPackage(info);
        }
        // As the dedicated device mode job step stores its settings.
        prefs.save("enrollment_mode", "DedicatedDevice");
        prefs.saveStringSet("DEDICATED_DEVICE_MODE_APPS", Set.of("com.example.mail", "com.example.maps"));
        prefs.saveBoolean("DEDICATED_DEVICE_MODE_ENABLE_ADMIN_MODE", true);
        prefs.save("DEDICATED_DEVICE_MODE_KEY_COMBINATION", "[VolumeUp][VolumeDown]");
        prefs.saveInt("DEDICATED_DEVICE_MODE_ADMIN_MODE_DURATION", 5);
        // Cost 4 is the lowest bcrypt cost, which keeps hashing fast. The raw hash bytes are
        // Base64-encoded into the JSON stored under AdminPasswordHashBcrypt.
        String hash = Base64.getEncoder().encodeToString(BCrypt.withDefaults().hash(4, "secret".toCharArray()));
        new SharedPreferenceCryptoHandler(app).saveSharedPrefEncrypted("DEDICATED_DEVICE_MODE_HASHED_PW_ENCRYPTED",
                "{\"AdminPasswordHashBcrypt\":\"" + hash + "\"}");
    }

    /**
     * Starts the mode the way the app does and opens the intent it started. Resolving that intent
     * first shows it really reaches the kiosk activity.
     */
    private DedicatedDeviceModeActivity startKiosk() {
        new ManageDedicatedDeviceLogic(app).startDedicatedDeviceMode();
        Intent home = shadowOf(app).getNextStartedActivity();
        assertEquals(DedicatedDeviceModeActivity.class.getName(),
                app.getPackageManager().resolveActivity(home, 0).activityInfo.name);
        return Robolectric.buildActivity(DedicatedDeviceModeActivity.class, home).setup().get();
    }

    /**
     * The app list is a WebView, the first child of the container. Its last loaded HTML is the
     * page shown.
     */
    private static String page(DedicatedDeviceModeActivity kiosk) {
        WebView webView = (WebView) ((LinearLayout) kiosk.findViewById(R.id.dedicatedAppListContainer)).getChildAt(0);
        return shadowOf(webView).getLastLoadDataWithBaseURL().data;
    }

    /**
     * Volume up then volume down is the key combination saved in setup. The dialog only exists
     * after the looper has idled and is looked up by its class-name tag.
     */
    private static void enterPassword(DedicatedDeviceModeActivity kiosk, String password) {
        kiosk.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        kiosk.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment dialog = (DialogFragment) kiosk.getSupportFragmentManager().findFragmentByTag(PasswordDialogFragment.class.getName());
        ((EditText) dialog.requireView().findViewById(R.id.dd_mode_pin_dialog_EditText)).setText(password);
        dialog.requireView().findViewById(R.id.ok_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void kioskShowsTheAllowedAppsAndTakesOnlyTheAdminPassword() {
        DedicatedDeviceModeActivity kiosk = startKiosk();
        String page = page(kiosk);
        // One entry per allowed app, in label order.
        int mail = page.indexOf("<a class=\"app\" href=\"https://com.example.mail\">");
        // Mail appearing before maps shows the entries are ordered by label.
        assertTrue(mail >= 0 && mail < page.indexOf("<a class=\"app\" href=\"https://com.example.maps\">"));
        // No template placeholder may be left unreplaced.
        assertFalse(page.contains("{APP_NAME}"));
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

        enterPassword(kiosk, "wrong");
        assertEquals(kiosk.getString(R.string.dedicated_device_mode_wrong_password_title),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        // A wrong password must not start the mode again.
        assertNull(shadowOf(notifications).getNotification(NotificationEnum.START_DEDICATEDDEVICEMODE.getId()));

        // The main looper is advanced 3 seconds before the second attempt.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        enterPassword(kiosk, "secret");
        assertNotNull(shadowOf(notifications).getNotification(NotificationEnum.START_DEDICATEDDEVICEMODE.getId()));
        // The correct password marks a clean start, as a shutdown does.
        assertTrue(prefs.getBoolean("DEDICATED_DEVICE_MODE_CLEAN_START_BOOLEAN"));
    }

    @Test
    public void kioskShowsTheCustomTemplate() {
        // The part between the ELEMENT markers is repeated once per app, with the placeholders
        // filled in.
        FileUtil.saveToFile(app, FileUtil.DEDICATED_DEVICE_MODE_CUSTOMTEMPLATE,
                "<p>Company apps</p><!--ELEMENT_START--><a href=\"{APP_IDENTIFIER}\">{APP_NAME}</a><!--ELEMENT_END-->");

        String page = page(startKiosk());

        assertTrue(page.startsWith("<p>Company apps</p><a href=\"https://com.example.mail\">mail</a>"));
    }
}
