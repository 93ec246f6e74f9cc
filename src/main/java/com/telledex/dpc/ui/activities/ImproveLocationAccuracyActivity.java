/*
 * Checks location settings as soon as it is created and finishes itself in every outcome. If the
 * settings are already met, it cancels the improve-location-accuracy notification, shows a toast
 * and finishes. A resolvable failure opens the system resolution dialog, whose result reaches
 * onActivityResult; that method cancels the notification only if the network provider is enabled.
 * Any other failure shows a dialog that opens the system location settings.
 */
package com.telledex.dpc.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;

import androidx.appcompat.app.AppCompatActivity;

import com.telledex.dpc.R;
import com.telledex.dpc.common.DialogUtil;
import com.telledex.dpc.common.Factory;
import com.telledex.dpc.common.ToastUtil;
import com.telledex.dpc.controller.jobStepExecutionController.executeCommandsImpl.LocationCommandsImpl;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.tasks.Task;

import org.tinylog.Logger;

public class ImproveLocationAccuracyActivity extends AppCompatActivity {

    /**
     * Holds this activity itself, used by the task listeners and the dialog.
     */
    private Context context;
    private Factory factory;

    private void showDialog() {
        DialogUtil.showMessageOK(
                context,
                R.string.dialog_improve_location_accuracy_ResolvableApiException_error,
                (dialog, which) -> {
                    // The activity finishes right after opening system settings, so the user does
                    // not come back to it.
                    Intent locationSettingsActivityIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    startActivity(locationSettingsActivityIntent);
                    finish();
                },
                false);
    }

    public void checkLocationSettings() {
        Task<LocationSettingsResponse> task = new LocationCommandsImpl(context, factory).getCheckLocationSettingsTask();
        task.addOnSuccessListener(locationSettingsResponse -> {
            Logger.info("ImproveLocationAccuracyActivity: All location settings are satisfied. Removing notification.");
            new LocationCommandsImpl(context, factory).cancelImproveLocationAccuracyNotification();
            ToastUtil.showToastLong(context, R.string.toast_improve_location_accuracy_already_enabled);
            finish();
        });

        task.addOnFailureListener(e -> {
            try {
                if (e instanceof ResolvableApiException) {
                    Logger.info("ImproveLocationAccuracyActivity: Location settings are not satisfied. Requesting permission from user now.");
                    ResolvableApiException resolvable = (ResolvableApiException) e;
                    // onActivityResult does not check this request code, so every result there is
                    // handled the same way.
                    resolvable.startResolutionForResult(this, 42);
                } else {
                    Logger.error("ImproveLocationAccuracyActivity: Location settings are not satisfied, but the System did not return a ResolvableApiException to resolve the problem.");
                    showDialog();
                }
            } catch (Exception ex) {
                // If starting the resolution throws, the error is logged and the settings dialog
                // is shown as a fallback.
                Logger.error(ex);
                showDialog();
                finish();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the network provider is checked, whatever resultCode is: even a cancelled
        // resolution clears the notification if that provider is already enabled.
        LocationManager locationManager = factory.getLocationManager();
        if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            Logger.info("All location settings are satisfied. The client can initialize location requests now.");
            new LocationCommandsImpl(context, factory).cancelImproveLocationAccuracyNotification();
        }
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context = ImproveLocationAccuracyActivity.this;
        factory = new Factory(this);

        // The whole flow starts here and relies on context and factory being set just above.
        checkLocationSettings();
    }
}
