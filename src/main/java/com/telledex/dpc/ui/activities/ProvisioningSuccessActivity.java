/*
 * Logs a successful provisioning, hands the launching intent to PostProvisioningTask to start the
 * enrollment activity, and finishes at once, so this activity shows no UI of its own.
 */
package com.telledex.dpc.ui.activities;

import android.app.Activity;
import android.os.Bundle;

import com.telledex.dpc.provision.PostProvisioningTask;
import com.telledex.dpc.tinylog.LogWrapper;

import org.tinylog.Level;

/**
 * Get the data and call our internal start enrollment Activity.
 */
public class ProvisioningSuccessActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogWrapper.log(Level.INFO, LogWrapper.TOPIC.ENROLLMENT, "PROVISIONING_SUCCESSFUL");
        PostProvisioningTask postProvisioningHandler = new PostProvisioningTask(this);
        postProvisioningHandler.startEnrollmentActivity(getIntent());
        // Finished in onCreate right after the handoff, so it does not stay on the back stack.
        finish();
    }
}
