/*
 * Answers the platform's GET_PROVISIONING_MODE request by choosing a provisioning mode from the
 * admin extras bundle and returning it as the activity result. onCreate reads the "enrollmentMode"
 * string and records enrollment data through EnrollmentInfoProcessingUtils. It then maps the
 * parsed EnrollmentMode onto one of three helpers, each of which puts the mode extra on a fresh
 * Intent and finishes with RESULT_OK. Below Android Q the activity cancels instead, and missing
 * data falls back to a fully managed reply.
 */
package com.telledex.dpc.provision;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.PersistableBundle;

import com.telledex.dpc.common.BuildVersionUtil;
import com.telledex.dpc.common.model.EnrollmentMode;
import com.telledex.dpc.tinylog.LogWrapper;
import com.telledex.dpc.util.EnrollmentInfoProcessingUtils;

import org.tinylog.Level;
import org.tinylog.Logger;

public class DpcLoginActivity extends Activity {

    /**
     * setResult must come before finish so the calling provisioning flow receives the intent.
     */
    private void finishWithIntent(Intent intent) {
        setResult(RESULT_OK, intent);
        finish();
    }

    private void returnFullyManaged() {
        Intent intent = new Intent();
        // The platform reads the chosen mode from this extra key, so each helper differs only in
        // the constant it puts here.
        intent.putExtra("android.app.extra.PROVISIONING_MODE",
                DevicePolicyManager.PROVISIONING_MODE_FULLY_MANAGED_DEVICE);
        finishWithIntent(intent);
    }

    private void returnManagedProfile() {
        Intent intent = new Intent();
        intent.putExtra("android.app.extra.PROVISIONING_MODE",
                DevicePolicyManager.PROVISIONING_MODE_MANAGED_PROFILE);
        finishWithIntent(intent);
    }

    private void returnManagedProfileOnPersonalDevice() {
        Intent intent = new Intent();
        intent.putExtra("android.app.extra.PROVISIONING_MODE",
                DevicePolicyManager.PROVISIONING_MODE_MANAGED_PROFILE_ON_PERSONAL_DEVICE);
        finishWithIntent(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogWrapper.log(Level.INFO, LogWrapper.TOPIC.ENROLLMENT, "GET_PROVISIONING_MODE");

        // GET_PROVISIONING_MODE is only supported on AndroidQ+
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            Logger.error("GET_PROVISIONING_MODE should not be called for Android versions below " +
                    BuildVersionUtil.getVersionNameForSDK(Build.VERSION_CODES.Q));
            // No intent is set, so the caller gets a cancellation with no mode at all on these
            // versions.
            setResult(RESULT_CANCELED);
            finish();
        } else {
            Intent receivedIntent = getIntent();
            if (receivedIntent != null) {
                PersistableBundle extras;
                // Tiramisu and later use the typed getParcelableExtra overload, while older levels
                // use the untyped one.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    extras = receivedIntent.getParcelableExtra(DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE, PersistableBundle.class);
                } else {
                    extras = receivedIntent.getParcelableExtra(DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE);
                }
                if (extras != null) {
                    String enrollmentMode = extras.getString("enrollmentMode");
                    // A bundle without the key is treated as an "afw#" enrollment and always
                    // answered as fully managed.
                    if (enrollmentMode == null) {
                        LogWrapper.log(Level.INFO, LogWrapper.TOPIC.ENROLLMENT, "GET_PROVISIONING_MODE: afw# enrollment (EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE without enrollmentMode)");
                        EnrollmentInfoProcessingUtils.saveEnrollmentData(this.getApplicationContext(), "afw#");
                        returnFullyManaged();
                        return;
                    }
                    // This is saved before the mode is parsed, so the "fully managed" label is
                    // stored for every explicit mode, including the work profile ones.
                    EnrollmentInfoProcessingUtils.saveEnrollmentData(this.getApplicationContext(), "fully managed");
                    Logger.info("GET_PROVISIONING_MODE: EXTRA_ENROLLMENT_MODE: " + enrollmentMode);
                    // For example, FullyManagedDevice or DedicatedDevice returns fully managed,
                    // and WorkProfileOnCompanyOwned returns a managed profile.
                    EnrollmentMode eMode = EnrollmentMode.Parse(enrollmentMode);
                    if (eMode == EnrollmentMode.FullyManagedDevice || eMode == EnrollmentMode.DedicatedDevice) {
                        returnFullyManaged();
                        return;
                    }
                    if (eMode == EnrollmentMode.WorkProfileOnCompanyOwned) {
                        returnManagedProfile();
                        return;
                    }
                    if (eMode == EnrollmentMode.WorkProfile) {
                        // WorkProfile reaches the personal-device reply only when the SDK level is
                        // at least CUR_DEVELOPMENT; otherwise a warning is logged.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.CUR_DEVELOPMENT) {
                            returnManagedProfileOnPersonalDevice();
                        } else {
                            LogWrapper.log(Level.WARN, LogWrapper.TOPIC.ENROLLMENT, "GET_PROVISIONING_MODE: regular work profile is not supported on factory reset devices!");
                        }
                    }
                    LogWrapper.log(Level.WARN, LogWrapper.TOPIC.ENROLLMENT, "GET_PROVISIONING_MODE: unknown EnrollmentMode");
                }
            }
            // A null intent, null extras, or a mode not handled by an earlier return ends here
            // with the fully managed reply.
            LogWrapper.log(Level.WARN, LogWrapper.TOPIC.ENROLLMENT, "GET_PROVISIONING_MODE: Missing or wrong EnrollmentMode: Starting fully managed device setup");
            returnFullyManaged();
        }
    }
}
