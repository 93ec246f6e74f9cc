/*
 * Runs the GetLocation and ImproveLocationAccuracy job steps on a device where this app is device
 * owner. getLocation works over several runs: on a run where the preference
 * "CURRENT_JOBINSTANCE_EXECUTION_FAILED" is 0, it turns location on, grants permissions and starts
 * a fused location request. That request's listener later writes its outcome to the
 * "CURRENT_DEVICE_LOCATION" preference, and later runs read it back through GetLocationAsync. Each
 * command returns a LocationResultContainer telling the caller whether the step succeeded, may be
 * retried, and whether a retry counts as an error. improveLocationAccuracy checks the network
 * provider and may post a notification. A preference flag records that notification so it can be
 * shown again after a reboot.
 */
package com.telledex.dpc.controller.jobStepExecutionController.executeCommandsImpl;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.UserManager;
import android.provider.Settings;

import com.telledex.dpc.R;
import com.telledex.dpc.common.BuildVersionUtil;
import com.telledex.dpc.common.Factory;
import com.telledex.dpc.common.IPreferencesUtil;
import com.telledex.dpc.common.NotificationUtil;
import com.telledex.dpc.common.PermissionUtil;
import com.telledex.dpc.common.ProvisioningStateUtil;
import com.telledex.dpc.controller.constants.NotificationEnum;
import com.telledex.dpc.controller.jobStepExecutionController.ExecuteCommands.ImproveLocationAccuracyRequestData;
import com.telledex.dpc.rest.DataTransferObjects.AndroidJobstepResult;
import com.telledex.dpc.rest.DataTransferObjects.Enums.ErrorCode;
import com.telledex.dpc.ui.activities.ImproveLocationAccuracyActivity;
import com.telledex.dpc.wrapper.AndroidJobstepResultWrapper;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.concurrent.TimeUnit;

import org.tinylog.Logger;

public class LocationCommandsImpl {

  private final Factory factory;

  private final Context context;

  public LocationCommandsImpl(Context context, Factory factory) {

    this.context = context;
    this.factory = factory;
  }

  /**
   * Reads the location stored by an earlier request and sets isRetryable to true by default. With
   * the failure preference at 0 it first starts a new request; at 2 it only marks the retry as not
   * counted; any other value just reads the stored value. The stored value maps to a result three
   * ways: coordinates mean success, "null" means a final failure that is not retryable, and an
   * empty value means still pending, so the step is retried.
   */
  private LocationResultContainer GetLocationAsync(AndroidJobstepResult result) {

    var returnModel = new LocationResultContainer();
    returnModel.isRetryable = true;

    var preferencesUtil = factory.getPreferencesUtil();
    if (preferencesUtil.getInt("CURRENT_JOBINSTANCE_EXECUTION_FAILED") == 0) {

      // Request a fresh location; the result is stored asynchronously
      RequestLocationCallback(preferencesUtil, LocationRequest.PRIORITY_HIGH_ACCURACY);

    } else if (preferencesUtil.getInt("CURRENT_JOBINSTANCE_EXECUTION_FAILED") == 2) {

      // Do not count this retry against the error counter
      returnModel.ignoreErrorCounterOnRetry = true;
    }

    // "null" means that no priority delivered a location, an empty value means no result yet
    String currentLocation = preferencesUtil.get("CURRENT_DEVICE_LOCATION");
    // Every priority in the fallback chain returned no location, so retrying cannot help. The
    // assignment inside Logger.warn both sets DetailedError and logs it, but only when the network
    // provider is off, because that is the one cause this step can name.
    if (currentLocation.equals("null")) {
      Logger.error("GetLocation - Error: Could not get location.");
      returnModel.ignoreErrorCounterOnRetry = false;
      returnModel.isRetryable = false;
      LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
      if (!locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
        Logger.warn(result.DetailedError = "\"Improve Location Accuracy\" is turned off. Execute command \"ImproveLocationAccuracy\" or enable it manually under \"" + context.getString(R.string.error_path_to_Improve_Location_Accuracy) +
          "\"");
    } else if (!currentLocation.isEmpty()) {
      Logger.info("GetLocation - Success: Location will be sent to server.");
      result.SuccessMessage = currentLocation;
      // The value is removed once used, so a later GetLocation job cannot report this same
      // location again.
      preferencesUtil.removePreference("CURRENT_DEVICE_LOCATION");
      returnModel.success = true;
      return returnModel;
    } else {
      Logger.info("GetLocation: No location received yet. Scheduling retry.");
    }

    // Reached for both the "null" case and the pending case; isRetryable tells them apart.
    returnModel.success = false;
    return returnModel;
  }

  /**
   * The lint warning is suppressed because getLocation calls getLocationPermissions on the same
   * kind of run (failure preference 0) that starts this request.
   */
  @SuppressLint("MissingPermission")
  private void RequestLocationCallback(IPreferencesUtil preferencesUtil, int priority) {

    // The label is used only for logging; a priority outside the four cases logs an empty label.
    String priorityStr = "";
    switch (priority) {
      case LocationRequest.PRIORITY_HIGH_ACCURACY -> priorityStr = "PRIORITY_HIGH_ACCURACY";
      case LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY ->
        priorityStr = "PRIORITY_BALANCED_POWER_ACCURACY";
      case LocationRequest.PRIORITY_LOW_POWER -> priorityStr = "PRIORITY_LOW_POWER";
      case LocationRequest.PRIORITY_NO_POWER -> priorityStr = "PRIORITY_PASSIVE";
    }
    Logger.info("RequestLocationCallback with " + priorityStr);
    // Clearing the value before each attempt makes readers treat it as pending until this attempt
    // finishes, instead of seeing an older result.
    preferencesUtil.removePreference("CURRENT_DEVICE_LOCATION");

    var fusedLocationClient = LocationServices.getFusedLocationProviderClient(context);
    // Passing null for the cancellation token means the request cannot be cancelled from here.
    // Only a success listener is attached, so if the task fails, the stored value stays empty and
    // readers keep treating it as pending.
    var locationTask = fusedLocationClient.getCurrentLocation(priority, null);

    locationTask
      .addOnSuccessListener((Location l) -> {
        if (l != null) {
          // This "Latitude: …, Longitude: …" text is what GetLocationAsync later copies into
          // SuccessMessage.
          preferencesUtil.save("CURRENT_DEVICE_LOCATION", "Latitude: " + l.getLatitude() + ", Longitude: " + l.getLongitude());
          Logger.warn("Received current location: " + l.getLatitude() + " / " + l.getLongitude());
        } else {
          Logger.warn("Received empty location.");
          // A null location steps down one priority: HIGH_ACCURACY, then BALANCED_POWER_ACCURACY,
          // then LOW_POWER. Each step clears the value again before its own request. Only when
          // LOW_POWER also returns null is the final "null" marker stored.
          if (priority == LocationRequest.PRIORITY_HIGH_ACCURACY) {
            RequestLocationCallback(preferencesUtil, LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
          } else if (priority == LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY) {
            RequestLocationCallback(preferencesUtil, LocationRequest.PRIORITY_LOW_POWER);
          } else if (priority == LocationRequest.PRIORITY_LOW_POWER) {
            preferencesUtil.save("CURRENT_DEVICE_LOCATION", "null");
          }
        }
      });
  }


  /**
   * Blocks the calling thread for up to one minute, and Tasks.await rejects calls from the main
   * thread. It returns true only when the settings check fails with a ResolvableApiException,
   * meaning the system can offer a dialog. A timeout, any other failure, or settings that already
   * pass all return false.
   */
  private boolean canShowSystemDialog() {
    boolean canShow = false;
    Task<LocationSettingsResponse> task = getCheckLocationSettingsTask();

    try {
      Tasks.await(task, 1, TimeUnit.MINUTES);
      Logger.info("getCheckLocationSettingsTask done");
    } catch (Exception e) {
      // Tasks.await wraps a failed task's exception, so the cause is what gets checked.
      if (e.getCause() instanceof ResolvableApiException) {
        // Location settings are not satisfied, but this can be fixed
        // by showing the user a dialog
        return true;
      } else {
        Logger.error(e);
        return false;
      }
    }

    if (!task.isSuccessful()) {
      Exception exception = task.getException();
      // Location settings are not satisfied, but this can be fixed
      // by showing the user a dialog.
      if (exception instanceof ResolvableApiException) {
        canShow = true;
      }
    }
    return canShow;
  }

  /**
   * Turns the location master switch on and then grants the location permissions, returning OK or
   * the first failure. The network provider is not required to pass here.
   */
  private AndroidJobstepResultWrapper getLocationPermissions() {
    // Check if the location of the device itself is turned on and
    // try to enable it if the given Android version allows it
    if (!isLocationEnabled()) {
      Logger.info("Location is currently disabled.");
      // Enabling location through DevicePolicyManager needs API 30 (R), which is why the two
      // failure messages below depend on the same version check.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        factory.getDevicePolicyManager().setLocationEnabled(factory.getAdminComponentName(), true);
      }
      boolean disabled = !isLocationEnabled();

      if (disabled) {
        Logger.error("Location could not be enabled for GetLocation command.");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
          return new AndroidJobstepResultWrapper(
            ErrorCode.JobHasFailedSteps,
            "Location is disabled and could not be enabled automatically.");
        } else {
          return new AndroidJobstepResultWrapper(
            ErrorCode.JobHasFailedSteps,
            "Location is disabled and can not be enabled automatically on devices with Android versions below " + BuildVersionUtil.getVersionNameForSDK(30)
          );
        }
      } else {
        Logger.warn("Location was enabled for GetLocation command");
      }
    }

    // Check location permissions and grant them according to the
    // Android version if possible
    PermissionUtil permissionUtil = factory.getPermissionUtil();
    // The two branches grant the permissions in different orders and pass a different second
    // argument to grantPermission. On API 35 and up, coarse and fine come before background; below
    // that, background (on API 29 and up) comes first. The first permission that cannot be granted
    // stops the method with its own message.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
      if (!permissionUtil.grantPermission(Manifest.permission.ACCESS_COARSE_LOCATION, true)) {
        Logger.error("Coarse location permission is disabled");
        return new AndroidJobstepResultWrapper(
          ErrorCode.JobHasFailedSteps,
          "Coarse location permission is disabled"
        );
      } else if (!permissionUtil.grantPermission(Manifest.permission.ACCESS_FINE_LOCATION, true)) {
        Logger.error("Fine location permission is disabled");
        return new AndroidJobstepResultWrapper(
          ErrorCode.JobHasFailedSteps,
          "Fine location permission is disabled"
        );
      } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        if (!permissionUtil.grantPermission(Manifest.permission.ACCESS_BACKGROUND_LOCATION, true)) {
          Logger.error("Background location permission is disabled");
          return new AndroidJobstepResultWrapper(
            ErrorCode.JobHasFailedSteps,
            "Background location permission is disabled"
          );
        }
      }
    } else {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        if (!permissionUtil.grantPermission(Manifest.permission.ACCESS_BACKGROUND_LOCATION, false)) {
          Logger.error("Background location permission is disabled");
          return new AndroidJobstepResultWrapper(
            ErrorCode.JobHasFailedSteps,
            "Background location permission is disabled"
          );
        }
      }
      if (!permissionUtil.grantPermission(Manifest.permission.ACCESS_COARSE_LOCATION, false)) {
        Logger.error("Coarse location permission is disabled");
        return new AndroidJobstepResultWrapper(
          ErrorCode.JobHasFailedSteps,
          "Coarse location permission is disabled"
        );
      } else if (!permissionUtil.grantPermission(Manifest.permission.ACCESS_FINE_LOCATION, false)) {
        Logger.error("Fine location permission is disabled");
        return new AndroidJobstepResultWrapper(
          ErrorCode.JobHasFailedSteps,
          "Fine location permission is disabled"
        );
      }
    }

    // A disabled network provider only logs a warning here; GetLocationAsync reports it as
    // DetailedError if no location is found.
    LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    if (!locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
      Logger.warn("\"Improve Location Accuracy\" is turned off");

    return new AndroidJobstepResultWrapper(ErrorCode.OK, null);
  }

  /**
   * The PendingIntent opens ImproveLocationAccuracyActivity. FLAG_IMMUTABLE is required for
   * PendingIntents on newer Android versions, and FLAG_UPDATE_CURRENT replaces any existing intent
   * with request code 0.
   */
  private void showImproveLocationAccuracyNotification() {
    Intent launchIntent = new Intent(this.context, ImproveLocationAccuracyActivity.class);
    PendingIntent pending = PendingIntent.getActivity(this.context, 0, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

    NotificationUtil.showNotification(
      this.context,
      R.string.notification_Improve_Location_Accuracy_title,
      R.string.notification_Improve_Location_Accuracy_text,
      NotificationEnum.IMPROVE_LOCATION_ACCURACY_COMMAND,
      NotificationUtil.Channel.DEFAULT,
      pending,
      false,
      true
    );

    // The saved flag is what lets showImproveLocationAccuracyNotificationAfterReboot post the
    // notification again.
    factory.getPreferencesUtil().saveBoolean(NotificationEnum.IMPROVE_LOCATION_ACCURACY_COMMAND.toString(), true);
  }

  /**
   * Removes the notification and clears its saved flag, so it is not shown again after a reboot.
   */
  public void cancelImproveLocationAccuracyNotification() {
    NotificationUtil.cancel(
      this.context,
      NotificationEnum.IMPROVE_LOCATION_ACCURACY_COMMAND.getId()
    );

    factory.getPreferencesUtil().removePreference(NotificationEnum.IMPROVE_LOCATION_ACCURACY_COMMAND.toString());
  }

  /**
   * Builds a settings check for a high-accuracy request with a 5000 ms interval;
   * setAlwaysShow(true) asks for a resolution dialog whenever the settings fall short.
   */
  public Task getCheckLocationSettingsTask() {
    var locationRequest = new LocationRequest.Builder(5000)
      .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
      .build();
    var builder = new LocationSettingsRequest.Builder()
      .setAlwaysShow(true)
      .addLocationRequest(locationRequest);
    var client = LocationServices.getSettingsClient(context);
    return client.checkLocationSettings(builder.build());
  }

  /**
   * On a device-owner device it returns the container from GetLocationAsync. Every failure sets
   * JobHasFailedSteps, and non-retryable failures return at once. Work-profile devices fail
   * without a retry.
   */
  public LocationResultContainer getLocation(AndroidJobstepResult result) {

    LocationResultContainer returnModel = new LocationResultContainer();
    if (ProvisioningStateUtil.isDeviceOwnerTelledexDPC(context)) {
      // Permissions and the location switch are checked only on the run where the failure
      // preference is 0, the same run that starts the location request.
      if (factory.getPreferencesUtil().getInt("CURRENT_JOBINSTANCE_EXECUTION_FAILED") == 0) {
        AndroidJobstepResultWrapper permissionStepResult = getLocationPermissions();
        if (permissionStepResult.ErrorCodeForStep != ErrorCode.OK) {
          result.ErrorCodeForStep = permissionStepResult.ErrorCodeForStep;
          result.DetailedError = permissionStepResult.DetailedError;
          returnModel.isRetryable = false;
          return returnModel;
        }
      }

      returnModel = GetLocationAsync(result);
      if (returnModel.success) {
        // notify the user
        NotificationUtil.showNotification(this.context, this.context.getString(R.string.notification_device_located_title), this.context.getString(R.string.notification_device_located_text), NotificationEnum.LOCATE_DEVICE_COMMAND);
      } else {
        result.ErrorCodeForStep = ErrorCode.JobHasFailedSteps;
        // A more specific message from GetLocationAsync, such as the network-provider hint, is
        // kept.
        if (result.DetailedError == null || result.DetailedError.isEmpty()) {
          result.DetailedError = "Location could not be determined in the specified time window.";
        }
        if (!returnModel.isRetryable) {
          return returnModel;
        }
      }
      // Reached on success and on a pending result, and in both cases leaves the container
      // retryable.
      returnModel.isRetryable = true;
    } else {
      result.ErrorCodeForStep = ErrorCode.JobHasFailedSteps;
      result.DetailedError = "GetLocation command is not supported on work profiles.";
      returnModel.isRetryable = false;
    }

    return returnModel;
  }

  /**
   * Whether "Improve Location Accuracy" is on is judged by the network provider.
   * WaitForUserInteraction needs a visible notification, so it cannot be combined with
   * HideNotification. For example, with both notification flags false, a resolvable settings check
   * and WaitForUserInteraction set: the notification is posted and OK is written, then replaced by
   * a failure that retries without counting. A later run with the provider enabled reports
   * "already enabled" and cancels the notification.
   */
  public LocationResultContainer improveLocationAccuracy(AndroidJobstepResult result, ImproveLocationAccuracyRequestData requestData) {
    LocationResultContainer returnModel = new LocationResultContainer();
    if (!ProvisioningStateUtil.isDeviceOwnerTelledexDPC(this.context)) {
      result.ErrorCodeForStep = ErrorCode.JobHasFailedSteps;
      result.DetailedError = "ImproveLocationAccuracy command is not supported on work profiles.";
      returnModel.isRetryable = false;
    } else if (requestData.WaitForUserInteraction && requestData.HideNotification) {
      result.ErrorCodeForStep = ErrorCode.JobHasFailedSteps;
      result.DetailedError = "WaitForUserInteraction and HideNotification cannot be used together.";
      returnModel.isRetryable = false;
    } else {
      boolean isEnabled = this.factory.getLocationManager().isProviderEnabled(LocationManager.NETWORK_PROVIDER);
      if (isEnabled) {
        Logger.info("\"Improve Location Accuracy\" is already enabled.");
        result.SuccessMessage = "\"Improve Location Accuracy\" is already enabled.";
      } else {
        Logger.info("\"Improve Location Accuracy\" is not enabled.");
        String error = "\"Improve Location Accuracy\" is not enabled.";

        // The step fails here only when the notification is allowed, no manual notification was
        // requested, and no system dialog is possible. Because of short-circuiting, the one-minute
        // canShowSystemDialog wait only happens when both flags are false.
        if (!requestData.HideNotification && !requestData.ShowManualNotification && !this.canShowSystemDialog()) {
          result.ErrorCodeForStep = ErrorCode.JobHasFailedSteps;
          // The user restriction check needs API 28 (P); if the restriction is set, it explains
          // why the user cannot change the setting.
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && factory.getDevicePolicyManager().getUserRestrictions(this.factory.getAdminComponentName()).getBoolean(UserManager.DISALLOW_CONFIG_LOCATION)) {
            error = "The restriction 'Disallow location accuracy settings' prevents the user from changing the setting.";
          } else {
            error = String.format("This device does (currently) not support this command. Please enable \"%s\" manually in \"%s\"",
              context.getString(R.string.error_Improve_Location_Accuracy),
              context.getString(R.string.error_path_to_Improve_Location_Accuracy));
          }
          result.DetailedError = error;
        } else if (!requestData.HideNotification) {
          Logger.info("Showing notification to enable \"Improve Location Accuracy\".");
          showImproveLocationAccuracyNotification();

          result.ErrorCodeForStep = ErrorCode.OK;
          result.SuccessMessage = "\"Improve Location Accuracy\" is not enabled. A Notification is now visible on the device.";
        } else {
          result.ErrorCodeForStep = ErrorCode.JobHasFailedSteps;
          result.DetailedError = error;
        }

        // Replaces any OK written above with a failure that is retried but not counted, so the
        // step repeats until a later run finds the provider enabled.
        if (requestData.WaitForUserInteraction) {
          result.ErrorCodeForStep = ErrorCode.JobHasFailedSteps;
          returnModel.isRetryable = true;
          returnModel.ignoreErrorCounterOnRetry = true;
        }
      }

      // The notification is cancelled, and its reboot flag cleared, once the setting is already on
      // or the notification must stay hidden.
      if (isEnabled || requestData.HideNotification) {
        cancelImproveLocationAccuracyNotification();
      }
    }

    return returnModel;
  }

  /**
   * From API 28 this asks LocationManager directly. Older versions read
   * Settings.Secure.LOCATION_MODE, where a missing value counts as LOCATION_MODE_OFF, meaning
   * disabled.
   */
  public boolean isLocationEnabled() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      return factory.getLocationManager().isLocationEnabled();
    } else {
      int mode = Settings.Secure.getInt(
        context.getContentResolver(),
        Settings.Secure.LOCATION_MODE,
        Settings.Secure.LOCATION_MODE_OFF
      );
      Logger.info("LOCATION_MODE: " + mode);
      return (mode != Settings.Secure.LOCATION_MODE_OFF);
    }
  }

  /**
   * All three flags start false; each command sets only the ones its path needs.
   */
  public static class LocationResultContainer {
    public boolean success, isRetryable, ignoreErrorCounterOnRetry;
  }

  /**
   * Re-posts the notification only if it was shown and never cancelled through
   * cancelImproveLocationAccuracyNotification.
   */
  public void showImproveLocationAccuracyNotificationAfterReboot() {
    if (this.factory.getPreferencesUtil().getBoolean(NotificationEnum.IMPROVE_LOCATION_ACCURACY_COMMAND.toString())) {
      showImproveLocationAccuracyNotification();
    }
  }
}
