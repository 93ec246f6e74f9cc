/*
 * Drives the device enrollment screen by reacting to state that the viewmodel publishes. In
 * onCreate, each LiveData field of the viewmodel is bound to one private handler: busy state,
 * setup state, account token, enterprise domain, error message and the zero-touch question.
 * onCreateView chooses the zero-touch or the regular layout by checking the intent's admin extras
 * bundle for the zero-touch key. onViewCreated prefills the form from a VIEW intent, saved
 * preferences or the admin extras, and may start token enrollment on its own. When busy state
 * drops to false, the progress dialog is removed and either finishEnrollment or the error dialog
 * runs. onCreate must run first, because it sets the viewmodel, the context and the result
 * launcher that every other method uses.
 */
package com.telledex.dpc.ui.fragments;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.os.UserManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.telledex.dpc.DeviceAdminReceiver;
import com.telledex.dpc.R;
import com.telledex.dpc.common.BuildVersionUtil;
import com.telledex.dpc.common.DebugHelperUtil;
import com.telledex.dpc.common.DialogUtil;
import com.telledex.dpc.common.Factory;
import com.telledex.dpc.common.NotificationUtil;
import com.telledex.dpc.common.PackageInstallUtil;
import com.telledex.dpc.common.PreferencesUtil;
import com.telledex.dpc.common.ProvisioningStateUtil;
import com.telledex.dpc.common.ToastUtil;
import com.telledex.dpc.common.model.EnrollmentMode;
import com.telledex.dpc.controller.logic.ManageDedicatedDeviceLogic;
import com.telledex.dpc.databinding.EnrollmentFragmentBindingImpl;
import com.telledex.dpc.databinding.EnrollmentFragmentZeroTouchBindingImpl;
import com.telledex.dpc.ui.activities.EnrollmentActivity;
import com.telledex.dpc.ui.activities.EnrollmentActivityAsLauncher;
import com.telledex.dpc.ui.viewmodels.EnrollmentActivityVM;
import com.telledex.dpc.ui.viewmodels.EnrollmentErrorMessage;
import com.telledex.dpc.util.DeviceAdminReceiverUtil;
import com.telledex.dpc.workers.RemoveRequestedPermissionsWorker;

import java.util.concurrent.TimeUnit;

import org.tinylog.Logger;

/**
 * Fragment to manage the enrollment workflow.
 */
public class EnrollmentFragment extends Fragment {

    /**
     * The two tags keep the setup-device dialog and the enrollment busy dialog apart, so each can
     * be found and removed without touching the other.
     */
    private static final String SETUP_BUSYDIALOG_FRAGMENT_TAG = "setup_busydialog";
    private static final String BUSYDIALOG_FRAGMENT_TAG = "busydialog";

    /**
     * This key and EXTRA_ENROLLMENT_MODE are written into the admin extras by createWorkProfile
     * and read back by onViewCreated, so both sides must keep the same strings.
     */
    public static final String EXTRA_ENROLLMENT_URL = "enrollment_url";
    public static final String EXTRA_ENROLLMENT_MODE = "enrollmentMode";

    /**
     * The mere presence of this key in the admin extras switches both onCreateView and
     * onViewCreated to the zero-touch flow.
     */
    public static final String EXTRA_ENROLLMENT_ZERO_TOUCH_SECRET = "zero_touch_profile_key";


    /**
     * Cached in onCreate and used by finishEnrollment alongside getContext() and getActivity().
     */
    private Context context;
    /**
     * Stops toggleSetupDeviceDialog from adding a second dialog when true is emitted twice in a
     * row.
     */
    private boolean setupDeviceDialogVisible;
    /**
     * Not saved in the instance state, so the extras prefill runs once per fragment instance, even
     * if onViewCreated runs again.
     */
    private boolean textFieldsInitialized;
    private EnrollmentActivityVM viewmodel;
    private PreferencesUtil prefsUtil;
    /**
     * Records that the busy dialog was requested, so repeated true emissions do not stack dialogs.
     */
    private boolean busyDialogVisible;
    /**
     * Registered in onCreate because AndroidX only accepts registerForActivityResult before the
     * fragment has moved past creation.
     */
    private ActivityResultLauncher activityResultLauncher;

    /**
     * Define behavior when back navigation is performed.
     * To reset the device tap the reset-entry in the menu.
     */
    private final OnBackPressedCallback onBackPressedCallback = new OnBackPressedCallback(true /* enabled by default */) {
        // Registered only when this app is device owner; consuming the press keeps the activity
        // open, and the only effect is a log line.
        @Override
        public void handleOnBackPressed() {
            Logger.warn("Device setup does not support back navigation. To reset the device, tap the reset entry in the menu.");
        }
    };

    /**
     * Adds an enterprise account.
     *
     * @param domain the domain
     */
    private void addEnterpriseAccount(String domain) {
        // When the host is not an EnrollmentActivity, the emitted domain is dropped without any
        // message.
        if (getActivity() instanceof EnrollmentActivity) {
            ((EnrollmentActivity) getActivity()).addEnterpriseAccount(domain);
        }
    }

    /**
     * Creates the work profile
     *
     * @param accountToken token for the account
     */
    private void createWorkProfile(String accountToken) {
        // Builds the managed-profile provisioning request; its result comes back to the launcher
        // built in getActivityResultLauncher.
        Intent provisioningIntent = new Intent(DevicePolicyManager.ACTION_PROVISION_MANAGED_PROFILE);

        // The admin component tells the system provisioning flow which receiver becomes the admin
        // of the new profile.
        provisioningIntent.putExtra(DevicePolicyManager.EXTRA_PROVISIONING_DEVICE_ADMIN_COMPONENT_NAME,
                DeviceAdminReceiver.getComponentName(getActivity()));

        //set color of the provisioning screen
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            // The main color extra is deprecated from Android 12, so it is only set below that
            // level.
            provisioningIntent.putExtra(DevicePolicyManager.EXTRA_PROVISIONING_MAIN_COLOR, ContextCompat.getColor(getActivity(), R.color.telledex_blue));
        }

        // Set Provisioning Admin Extras Bundle
        PersistableBundle adminExtras = new PersistableBundle();
        // The account token goes in under the URL key; onViewCreated reads that key from the same
        // admin extras bundle and runs it through Uri.parse.
        adminExtras.putString(EXTRA_ENROLLMENT_URL, accountToken);
        // The mode is stored as the enum's string form, which onViewCreated passes back into
        // setEnrollmentMode.
        adminExtras.putString(EXTRA_ENROLLMENT_MODE, this.getViewmodel().getEnrollmentMode().toString());
        provisioningIntent.putExtra(DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE, adminExtras);

        // resolveActivity returns null when no activity handles profile provisioning; showing a
        // toast then avoids an ActivityNotFoundException from launch.
        if (provisioningIntent.resolveActivity(getActivity().getPackageManager()) != null) {
            activityResultLauncher.launch(provisioningIntent);
        } else {
            ToastUtil.showToastLong(getContext(), getContext().getString(R.string.toast_no_wp_support));
        }
    }

    /**
     * Finishes the enrollment.
     */
    private void finishEnrollment() {
        Logger.info("finishing enrollment");

        // Needed for the user restrictions and the global ADB setting below.
        DevicePolicyManager devicePolicyManager = (DevicePolicyManager) getContext().getSystemService(Context.DEVICE_POLICY_SERVICE);

        // These steps run only as device owner: leave lock task mode, drop the extra enrollment
        // restrictions, and stop acting as the home launcher by clearing and disabling
        // EnrollmentActivityAsLauncher.
        if (ProvisioningStateUtil.isDeviceOwnerTelledexDPC(getActivity())) {
            getActivity().stopLockTask();
            DeviceAdminReceiver.setAdditionalDeviceOwnerEnrollmentRestrictions(context, false);
            DeviceAdminReceiver.setOwnActivityAsLauncher(context, EnrollmentActivityAsLauncher.class, false);
            DeviceAdminReceiver.enableActivity(context, EnrollmentActivityAsLauncher.class, false);

            // Safe boot is disallowed only for dedicated devices, and only inside the device-owner
            // branch.
            if (viewmodel.getEnrollmentMode() == EnrollmentMode.DedicatedDevice) {
                // disallow safe boot on dedicated devices
                DeviceAdminReceiverUtil.setUserRestriction(getContext(), devicePolicyManager, UserManager.DISALLOW_SAFE_BOOT, true);
            }
        }

        // Remove DISALLOW_DEBUGGING_FEATURES (and enable ADB if we are owner) on telledex test devices.
        if (new DebugHelperUtil(getContext()).isTelledexTestDevice(false)) {
            Logger.info("Disabling DISALLOW_DEBUGGING_FEATURES + enabling ADB (if device owner) because device is telledex test device.");
            // Only on test devices: debugging features are allowed again for the current user.
            DeviceAdminReceiverUtil.setUserRestriction(getContext(), devicePolicyManager, UserManager.DISALLOW_DEBUGGING_FEATURES, false);
            if (ProvisioningStateUtil.isDeviceOwnerTelledexDPC(getContext())) {
                // setGlobalSetting on ADB_ENABLED needs device owner rights, which is why it sits
                // behind a second owner check.
                devicePolicyManager.setGlobalSetting(new Factory(getContext()).getAdminComponentName(), android.provider.Settings.Global.ADB_ENABLED, "1");
            }
        }

        // show success toast
        ToastUtil.showToastLong(getActivity(), R.string.enrollsuccess);

        // Launch a notification if an explicit manual step is necessary
        boolean isAndroid10 = BuildVersionUtil.DEVICE_SDK_INT == Build.VERSION_CODES.Q;
        // Together with the Android 10 check, this picks between the two finishing branches below.
        boolean hasBackgroundLocationPermission = ContextCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED;

        // On Android 10 without background location, dedicated mode is set directly and all apps
        // are suspended or hidden, then the app reinstalls its own package from its APK path.
        // Every other case, including Android 10 with the permission granted, takes the else
        // branch.
        if (isAndroid10 && !hasBackgroundLocationPermission) {
            if (viewmodel.getEnrollmentMode() == EnrollmentMode.DedicatedDevice) {
                Logger.debug("Enabling dedicated device mode in finish step. = Android 10");
                new ManageDedicatedDeviceLogic(context).setDedicatedDeviceMode(true);

                // Suspend or hide all apps
                DeviceAdminReceiver.suspendOrHideAllApps(getActivity());
            }

            // Reinstall the own package from its source APK
            PackageInstallUtil.installPackage(getContext(), "com.telledex.dpc", getContext().getApplicationInfo().publicSourceDir);
        } else {
            // ask user to explicitly enable dedicated device or allow background location
            if (viewmodel.getEnrollmentMode() == EnrollmentMode.DedicatedDevice) {
                Logger.debug("Enabling dedicated device mode in finish step. != Android 10");

                // Up to Android 11, dedicated mode is started from the activity. From Android 12
                // on, a notification asks the user to act, and the mode flag is only set.
                if (BuildVersionUtil.DEVICE_SDK_INT <= Build.VERSION_CODES.R) {
                    new ManageDedicatedDeviceLogic(getActivity()).startDedicatedDeviceMode();
                } else {
                    NotificationUtil.showDedicatedDeviceAdminModeNotification(context);
                    new ManageDedicatedDeviceLogic(context).setDedicatedDeviceMode(true);
                }

            } else {
                // ask user to enable background location
                NotificationUtil.showBackgroundLocationNotification(context);
            }
        }

        // The 5 second delay holds the worker back until the activity has finished below.
        // WorkManager keeps the queued request even after the task is removed.
        OneTimeWorkRequest oneTimeRemoveRequestedPermissions = new OneTimeWorkRequest.Builder(RemoveRequestedPermissionsWorker.class)
                .setInitialDelay(5, TimeUnit.SECONDS)
                .build();
        WorkManager.getInstance(context).enqueue(oneTimeRemoveRequestedPermissions);

        Logger.debug("Enrollment finished completely, calling finish and remove task in EnrollmentActivity!");
        // This is the last step because every step above still reads getActivity().
        // finishAndRemoveTask also drops the task from recents.
        getActivity().finishAndRemoveTask();
    }

    /**
     * Registers the launcher for the provisioning activity.
     *
     * @return launcher that finishes the activity when provisioning succeeded
     */
    private ActivityResultLauncher getActivityResultLauncher() {
        // Only RESULT_OK closes the host activity with RESULT_OK. A cancelled or failed
        // provisioning leaves it open so the user can try again.
        return registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                new ActivityResultCallback<ActivityResult>() {
                    @Override
                    public void onActivityResult(ActivityResult result) {
                        if (result.getResultCode() == Activity.RESULT_OK) {
                            Activity activity = getActivity();
                            // The result can arrive after the fragment has been detached, when
                            // getActivity() returns null.
                            if (activity != null) {
                                // finish the activity
                                activity.setResult(Activity.RESULT_OK);
                                activity.finish();
                            }
                        }
                    }
                });
    }

    /**
     * Removes a progress dialog.
     */
    private void removeProgressDialog() {

        Logger.debug("removeProgressDialog() / onDismissErrorDialog");
        // The transaction is committed only when a dialog with the tag exists; otherwise it is
        // left uncommitted and has no effect.
        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();

        Fragment fragment = getActivity().getSupportFragmentManager().findFragmentByTag(BUSYDIALOG_FRAGMENT_TAG);
        if (fragment != null) {
            ft.remove(fragment);
            ft.commit();
            Logger.debug("progress dialog removed");
        }
    }

    /**
     * Removes setup device progress dialog.
     */
    private void removeSetupDeviceProgressDialog() {

        Logger.debug("removeSetupDeviceProgressDialog() / onDismissErrorDialog");
        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();

        // Same pattern as removeProgressDialog, but keyed on the setup-device tag.
        Fragment fragment = getActivity().getSupportFragmentManager().findFragmentByTag(SETUP_BUSYDIALOG_FRAGMENT_TAG);
        if (fragment != null) {
            ft.remove(fragment);
            ft.commit();
            Logger.debug("setup device dialog removed");
        }
    }

    /**
     * Shows a dialog with an error message.
     */
    private void showDialogOnError() {
        // The failure text gets the viewmodel's error details appended after a blank line when
        // details are present.
        String statusText = getString(R.string.enrollfailure);
        final String errorDetails = viewmodel.getEnrollmentErrorDetails();
        final boolean userRecoverableError = viewmodel.isUserRecoverableError();
        final boolean googleAccountError = viewmodel.isGoogleAccountError();

        if (!TextUtils.isEmpty(errorDetails)) {
            statusText = String.format("%s\n\n%s", statusText, errorDetails);
        }
        Logger.error(statusText);
        // The three values above are read into locals before this reset, so the dialog still shows
        // them after the viewmodel state is cleared.
        viewmodel.resetErrorDuringEnrollmentWithDetails();

        AlertDialog.Builder builder;
        // The negative button defaults to Cancel; only the non-recoverable case switches it to OK,
        // because that case has no retry button.
        int button_text_id = R.string.button_cancel;

        // A Google account error retries by adding the Google user again, a recoverable error
        // retries token enrollment, and any other error only offers OK along with a hint.
        if (googleAccountError) {
            builder = new AlertDialog.Builder(getActivity())
                    .setMessage(statusText)
                    .setPositiveButton(getString(R.string.button_retry),
                            (dialog, whichButton) -> viewmodel.startAddingGoogleUser());
        } else if (!userRecoverableError) {
            builder = new AlertDialog.Builder(getActivity())
                    .setMessage(String.format("%s\n\n%s", statusText, getString(R.string.enrollment_non_recoverable_error_hint)));
            button_text_id = R.string.button_ok;
        } else {
            // Generate error dialog that offers retry and cancel
            builder = new AlertDialog.Builder(getActivity())
                    .setMessage(statusText)
                    .setPositiveButton(getString(R.string.button_retry),
                            (dialog, whichButton) -> viewmodel.startTokenEnrollment());
        }

        // A null listener means the negative button only dismisses the dialog.
        builder.setNegativeButton(getString(button_text_id), null)
                .create()
                .show();
    }

    /**
     * Shows an error message.
     *
     * @param contents the error message
     */
    private void showErrorMessage(EnrollmentErrorMessage contents) {
        // Messages from the showErrorMessage observable get a plain OK dialog and offer no retry.
        Logger.error("Error dialog: {}: {}", contents.title, contents.message);
        DialogUtil.showMessageOK(getContext(), contents.title, contents.message, null);
    }

    /**
     * Ask the user to provide the profile type.
     *
     * @param provisioningJSONAvailable value emitted by the observable (unused)
     */
    private void showZeroTouchEnrollmentTypeQuestion(final Boolean provisioningJSONAvailable) {
        // Generate dialog that asks the user about the correct enrollment type
        new AlertDialog.Builder(getActivity())
                .setMessage(getString(R.string.zero_touch_enrollment_mode_question))
                .setPositiveButton(getString(R.string.dedicated_device), (dialog, whichButton) -> viewmodel.processZeroTouchAskUserAnswerProfileType(EnrollmentMode.DedicatedDevice))
                .setNegativeButton(getString(R.string.fullyManaged_device), (dialog, whichButton) -> viewmodel.processZeroTouchAskUserAnswerProfileType(EnrollmentMode.FullyManagedDevice))
                .setCancelable(false)
                .create()
                .show();
    }

    /**
     * Toggles the busy dialog.
     *
     * @param isBusy state for the busy dialog
     */
    private void toggleBusyDialog(Boolean isBusy) {
        // reset setup device state
        viewmodel.setupDevice.setValue(false);
        // Setting setupDevice to false above dispatches at once to toggleSetupDeviceDialog while
        // the fragment is active, so any busy change closes the setup dialog first.
        Logger.debug("Busy state changed to '{}'", isBusy);

        // Both the lookup and the transaction use the activity's fragment manager, the same one
        // removeProgressDialog searches by tag.
        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
        Fragment fragment = getActivity().getSupportFragmentManager().findFragmentByTag(BUSYDIALOG_FRAGMENT_TAG);

        // A sequence of true, true, false gives one dialog, then one removal, then one success or
        // error check. A true while the flag is set does nothing.
        if (isBusy && !busyDialogVisible) {
            busyDialogVisible = true;
            // enrollment isn't finished yet and progress dialog isn't shown or yet hidden -> show it
            if (fragment != null) {
                //yes the dialog exist, we show it
                ft.show(fragment);
            } else {
                // fragment does not exist, we create it
                ProgressDialogFragment progressFragment = new ProgressDialogFragment();
                // The title is passed as a string resource id under "title_resource" in the
                // arguments.
                Bundle args = new Bundle();
                args.putInt("title_resource", R.string.enrollment_busy_dialog_title);
                progressFragment.setArguments(args);
                // Not cancelable, so the user cannot dismiss the dialog while enrollment runs;
                // show(ft, tag) commits the transaction.
                progressFragment.setCancelable(false);
                progressFragment.show(ft, BUSYDIALOG_FRAGMENT_TAG);
            }
            Logger.debug("progress dialog visible");
        } else if (!isBusy) {
            // enrollment is finished and the progress dialog is shown -> hide it

            removeProgressDialog();
            // Clearing the flag lets the next true emission show the dialog again.
            busyDialogVisible = false;

            // execute finish if the enrollment was successful
            if (viewmodel.wasEnrollmentSuccessful()) {
                // Success is checked before error. If neither holds, the dialog is only hidden.
                finishEnrollment();
            } else if (viewmodel.wasErrorDuringEnrollment()) {
                showDialogOnError();
            }
        }
    }

    /**
     * Toggles the setup device busy dialog.
     *
     * @param isSetupDeviceAvailable state for the setup device busy dialog
     */
    private void toggleSetupDeviceDialog(Boolean isSetupDeviceAvailable) {
        // A repeated true is ignored while the dialog is up; false removes it whenever it is
        // emitted.
        if (isSetupDeviceAvailable && !setupDeviceDialogVisible) {
            setupDeviceDialogVisible = true;

            FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
            ProgressDialogFragment progressFragment = new ProgressDialogFragment();
            progressFragment.setCancelable(false);
            Bundle args = new Bundle();
            args.putInt("title_resource", R.string.setup_device_busy_dialog_title);
            progressFragment.setArguments(args);
            // Tagged so removeSetupDeviceProgressDialog can find the dialog later.
            progressFragment.show(ft, SETUP_BUSYDIALOG_FRAGMENT_TAG);

            Logger.debug("setup device dialog visible");
        } else if (!isSetupDeviceAvailable) {
            removeSetupDeviceProgressDialog();
            // Clearing the flag lets a later true emission show the dialog again.
            setupDeviceDialogVisible = false;
        }
    }

    /**
     * Returns the viewmodel.
     *
     * @return the viewmodel
     */
    public EnrollmentActivityVM getViewmodel() {
        // createWorkProfile reads the enrollment mode through this getter.
        return viewmodel;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Scoped to this fragment, so the viewmodel survives configuration changes; onDestroy
        // forwards to the viewmodel's own onDestroy.
        viewmodel = new ViewModelProvider(this).get(EnrollmentActivityVM.class);

        // Each observer is a method reference to one handler. They observe with the fragment as
        // lifecycle owner, not the view, so they stay registered from onCreate to onDestroy.
        Observer<Boolean> busyObserver = this::toggleBusyDialog;
        Observer<Boolean> setupDeviceObserver = this::toggleSetupDeviceDialog;
        Observer<String> accountTokenObserver = this::createWorkProfile;
        Observer<EnrollmentErrorMessage> errorMessageObserver = this::showErrorMessage;
        Observer<Boolean> zeroTouchEnrollmentObserver = this::showZeroTouchEnrollmentTypeQuestion;
        Observer<String> accountDomainObserver = this::addEnterpriseAccount;

        viewmodel.isBusy.observe(this, busyObserver);
        viewmodel.setupDevice.observe(this, setupDeviceObserver);
        viewmodel.createWorkProfileObservable.observe(this, accountTokenObserver);
        viewmodel.showErrorMessage.observe(this, errorMessageObserver);
        viewmodel.addEnterpriseAccountObservable.observe(this, accountDomainObserver);
        viewmodel.showZeroTouchEnrollmentTypeQuestion.observe(this, zeroTouchEnrollmentObserver);

        // The context is cached here, before the device owner check below uses it.
        context = getContext();
        activityResultLauncher = getActivityResultLauncher();

        // disable back navigation when telledex DPC is device owner
        if (ProvisioningStateUtil.isDeviceOwnerTelledexDPC(context) && getActivity() != null) {
            // Tied to the fragment's lifecycle, so back navigation is only blocked while the
            // fragment exists and this app is device owner.
            getActivity().getOnBackPressedDispatcher().addCallback(this, onBackPressedCallback);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without a host activity, the intent and extras stay null and the regular layout is used.
        Intent intent = getActivity() != null ? getActivity().getIntent() : null;
        PersistableBundle provisionExtras = null;
        if (intent != null) {
            // From Android 13, the typed getParcelableExtra overload is used; older levels use the
            // untyped one.
            provisionExtras = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                    ? intent.getParcelableExtra(DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE, PersistableBundle.class)
                    : intent.getParcelableExtra(DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE);
        }

        ViewDataBinding binding;
        // The zero-touch bundle is handed to the viewmodel before the zero-touch layout is bound
        // to it.
        if (provisionExtras != null && provisionExtras.containsKey(EXTRA_ENROLLMENT_ZERO_TOUCH_SECRET)) {
            Logger.info("Detected zero touch extras bundle, switching to zero-touch enrollment flow.");
            // log only the keys, the bundle carries the zero touch secret
            Logger.debug(provisionExtras.keySet().toString());
            viewmodel.setZeroTouchExtrasBundle(provisionExtras);
            binding = DataBindingUtil.inflate(inflater, R.layout.enrollment_fragment_zero_touch, container, false);
            ((EnrollmentFragmentZeroTouchBindingImpl) binding).setViewmodel(viewmodel);
        } else {
            binding = DataBindingUtil.inflate(inflater, R.layout.enrollment_fragment, container, false);
            ((EnrollmentFragmentBindingImpl) binding).setViewmodel(viewmodel);
        }

        // Both binding types expose the same root view, so the caller gets the view no matter
        // which layout was chosen.
        return binding.getRoot();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Passes the fragment's destruction on to the viewmodel after the framework's own cleanup.
        viewmodel.onDestroy();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Set only when the admin extras carry a URL; it is the gate for the automatic start at
        // the end.
        boolean enrollmentTokenProvided = false;
        prefsUtil = new PreferencesUtil(getActivity().getApplication());
        Intent intent = getActivity().getIntent();

        // The saved server address decides whether the stored-settings branch below applies.
        String serverAddress = prefsUtil.get("server_address");

        // Precedence is a VIEW intent first, then saved settings with a non-blank server address,
        // then the admin extras on the first run only.
        if (intent != null && android.content.Intent.ACTION_VIEW.equals(intent.getAction())) {
            // Enrolling in managed mode with one time token
            Uri enrollmentToken = intent.getData();

            // Fill in the fields with the contents of the enrollmentToken
            if (enrollmentToken != null) {
                // A VIEW intent without data leaves the fields empty and skips the other two
                // sources.
                viewmodel.setTextFieldValuesFromUri(enrollmentToken, true);
            }
        } else if (serverAddress != null && !serverAddress.isEmpty() && !serverAddress.trim().isEmpty()) { // saved settings were found
            // get stored token and thumbprint
            viewmodel.serverFieldObservable.set(serverAddress);
            // The saved token and thumbprint are joined with a hyphen into the code field, so a
            // token "abc" with a thumbprint "def" gives "abc-def".
            String otToken = prefsUtil.get("one_time_token");
            String serThumbPrint = prefsUtil.get("server_ssl_thumbprint");

            viewmodel.codeFieldObservable.set(otToken + "-" + serThumbPrint);
            // The saved mode is applied with false, whereas the extras path passes true.
            viewmodel.setEnrollmentMode(prefsUtil.get("enrollment_mode"), false);
        } else {
            // Guards the extras prefill so it runs once per fragment instance.
            if (!textFieldsInitialized) {
                textFieldsInitialized = true;
                // fill in text field values from given bundle if available
                if (intent != null) {
                    PersistableBundle provisionExtras = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                            ? intent.getParcelableExtra(DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE, PersistableBundle.class)
                            : intent.getParcelableExtra(DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE);
                    if (provisionExtras != null) {

                        // Do not fill out text fields in zero touch enrollment
                        if (provisionExtras.containsKey(EXTRA_ENROLLMENT_ZERO_TOUCH_SECRET)) {
                            Logger.debug("Skipping auto-fill of text field values because in zero touch enrollment we do not want this.");
                            // In zero-touch mode the bundle is only validated and the hostname
                            // updated. The early return also skips the automatic start below.
                            this.viewmodel.ValidateZeroTouchExtrasBundleAndShowError();
                            this.viewmodel.UpdateHostnameFromExtrasBundle();
                            return;
                        }

                        String enrollmentUrl = provisionExtras.getString(EXTRA_ENROLLMENT_URL);
                        String enrollmentMode = provisionExtras.getString(EXTRA_ENROLLMENT_MODE);

                        // The URL goes through the same setTextFieldValuesFromUri call as a VIEW
                        // intent's data.
                        if (enrollmentUrl != null) {
                            Uri enrollmentUri = Uri.parse(enrollmentUrl);
                            viewmodel.setTextFieldValuesFromUri(enrollmentUri, true);
                            enrollmentTokenProvided = true;
                        }

                        // When the extras hold no mode, the mode defaults to fully managed, stored
                        // in its string form like a provided mode.
                        if (enrollmentMode != null) {
                            viewmodel.setEnrollmentMode(enrollmentMode, true);
                        } else {
                            // if no profile type is set, default to fully managed device
                            viewmodel.setEnrollmentMode(EnrollmentMode.FullyManagedDevice.toString(), true);
                        }

                    }
                }
            }
        }

        // auto-start token enrollment on previously enrolled telledex devices where the enrollment token was provided through extras
        if (ProvisioningStateUtil.isManagedByTelledexDPC(getActivity()) && enrollmentTokenProvided) {
            // Starts only on devices this app already manages, and only when the token came from
            // the admin extras. A VIEW intent or saved settings never start enrollment on their
            // own.
            viewmodel.startTokenEnrollment();
        }
    }
}
