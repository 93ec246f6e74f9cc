package com.telledex.dpc.provision;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.telledex.dpc.DeviceAdminReceiver;
import com.telledex.dpc.common.PreferencesUtil;
import com.telledex.dpc.tinylog.LogWrapper;

import org.tinylog.Level;

/**
 * Activity used during the provisioning process, e.g. ACTION_ADMIN_POLICY_COMPLIANCE
 * Start the normal enrollment process usually initiated by the EnrollmentActivity
 */
public class FinalizeActivity extends AppCompatActivity {

    private PreferencesUtil mPrefsUtil;

    /**
     * Sets the default restrictions (see
     * {@link DeviceAdminReceiver#setDefaultRestrictionsForEnrollmentMode}) and starts the
     * EnrollmentActivity.
     */
    private void startEnrollment() {
        DeviceAdminReceiver.setDefaultRestrictionsForEnrollmentMode(this);
        new PostProvisioningTask(this).startEnrollmentActivity(this.getIntent());

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LogWrapper.log(Level.INFO, LogWrapper.TOPIC.ENROLLMENT, "ADMIN_POLICY_COMPLIANCE");
        this.mPrefsUtil = new PreferencesUtil(this);
    }

    /**
     * Decides on every resume, because this activity returns here after EnrollmentActivity closes.
     * Success takes priority over the started flag.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // OnResume is also called after the App gets focused again after closing the open activity
        boolean enrollmentSuccessful = mPrefsUtil.getBoolean("enrollment_successful");
        boolean enrollmentActivityStarted = mPrefsUtil.getBoolean("ENROLLMENT_ACTIVITY_STARTED");

        if (enrollmentSuccessful) {
            LogWrapper.log(Level.INFO, LogWrapper.TOPIC.ENROLLMENT, "FinalizeActivity: Enrollment successful");
            setResult(RESULT_OK);
            finish();
        } else if (!enrollmentActivityStarted) {
            LogWrapper.log(Level.INFO, LogWrapper.TOPIC.ENROLLMENT, "FinalizeActivity: Start Enrollment");
            startEnrollment();
        } else {
            // EnrollmentActivity was already started -> no need to call that activity again
            setResult(RESULT_CANCELED);
            finish();
        }
    }
}
