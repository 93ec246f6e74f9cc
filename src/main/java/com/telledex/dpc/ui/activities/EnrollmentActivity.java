/*
 * Hosts the enrollment screen: on creation it sets up the toolbar and menu, may pin the task with
 * lock task mode, records the enrollment type, creates the EnterpriseAccountSetup helper and shows
 * EnrollmentFragment. QR scan results and enterprise account setup outcomes are passed to the view
 * model of that fragment, which is found by its class-name tag; they are dropped when the fragment
 * is not present. The camera permission path starts the scanner either right away or from the
 * permission callback. onResume moves on to MainToolbarActivity once the "enrollment_successful"
 * preference is set.
 */
package com.telledex.dpc.ui.activities;

import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;

import androidx.activity.result.ActivityResultLauncher;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.MenuProvider;
import androidx.fragment.app.Fragment;

import com.telledex.dpc.R;
import com.telledex.dpc.common.BuildVersionUtil;
import com.telledex.dpc.common.DebugMenuHelper;
import com.telledex.dpc.common.DialogUtil;
import com.telledex.dpc.common.Factory;
import com.telledex.dpc.common.PermissionUtil;
import com.telledex.dpc.common.PreferencesUtil;
import com.telledex.dpc.common.ProvisioningStateUtil;
import com.telledex.dpc.common.ToastUtil;
import com.telledex.dpc.common.Util;
import com.telledex.dpc.tinylog.LogWrapper;
import com.telledex.dpc.ui.fragments.EnrollmentFragment;
import com.telledex.dpc.ui.fragments.ShowLogfileFragment;
import com.telledex.dpc.ui.viewmodels.EnrollmentActivityVM;
import com.telledex.dpc.util.EnrollmentInfoProcessingUtils;
import com.google.android.apps.work.dpcsupport.EnterpriseAccount;
import com.google.android.apps.work.dpcsupport.EnterpriseAccountSetup;
import com.google.android.apps.work.dpcsupport.EnterpriseAccountSetupCallback;
import com.journeyapps.barcodescanner.ScanContract;
import com.journeyapps.barcodescanner.ScanIntentResult;
import com.journeyapps.barcodescanner.ScanOptions;

import org.tinylog.Level;
import org.tinylog.Logger;

public class EnrollmentActivity extends FragmentHolderActivity implements MenuProvider {

    /**
     * Request code that onRequestPermissionsResult matches to pick out the answer to the camera
     * permission request.
     */
    private static final int MY_PERMISSIONS_REQUEST_CAMERA = 42;

    /**
     * Set only in onCreate, so addEnterpriseAccount may be called only after onCreate has run.
     */
    private EnterpriseAccountSetup enterpriseAccountSetup;
    private PreferencesUtil prefsUtil;

    /**
     * Registered in a field initializer so registration happens before the activity is started, as
     * the Activity Result API requires; a cancelled scan gives null contents and is ignored.
     */
    private final ActivityResultLauncher<ScanOptions> barcodeLauncher = registerForActivityResult(new ScanContract(),
            (ScanIntentResult result) -> {
                if (result.getContents() != null) {
                    onQrCodeScanned(result.getContents());
                }
            });

    /**
     * Forwards both outcomes to whatever callback the current enrollment view model holds; if the
     * fragment, its view model or the callback is missing, the outcome is silently dropped.
     */
    private final EnterpriseAccountSetupCallback enterpriseAccountSetupCallback = new EnterpriseAccountSetupCallback() {
        @Override
        public void onAccountReady(EnterpriseAccount account) {
            EnrollmentActivityVM viewModel = getEnrollmentActivityVM();
            if (viewModel != null) {
                EnterpriseAccountSetupCallback callback = viewModel.getEnterpriseAccountSetupCallback();
                if (callback != null) {
                    callback.onAccountReady(account);
                }
            }
        }

        @Override
        public void onFailure(ErrorStatus errorStatus, Throwable throwable) {
            EnrollmentActivityVM viewModel = getEnrollmentActivityVM();
            if (viewModel != null) {
                EnterpriseAccountSetupCallback callback = viewModel.getEnterpriseAccountSetupCallback();
                if (callback != null) {
                    callback.onFailure(errorStatus, throwable);
                }
            }
        }
    };

    /**
     * Looks up EnrollmentFragment by the tag showFragment gives it (its class name); returns null
     * when no fragment has that tag or the tagged fragment is of another type.
     */
    @Nullable
    private EnrollmentActivityVM getEnrollmentActivityVM() {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(EnrollmentFragment.class.getName());
        if (fragment instanceof EnrollmentFragment) {
            return ((EnrollmentFragment) fragment).getViewmodel();
        }
        return null;
    }

    /**
     * Configures the journeyapps scanner for QR codes only, with no beep, free orientation and
     * on-screen instructions; the scanned text comes back through barcodeLauncher.
     */
    private void triggerQRCodeScanTokenEnrollment() {
        ScanOptions options = new ScanOptions();
        options.setDesiredBarcodeFormats(ScanOptions.QR_CODE);
        options.setPrompt(getString(R.string.enrollment_qr_code_onscreen_instructions));
        options.setBeepEnabled(false);
        options.setOrientationLocked(false);

        barcodeLauncher.launch(options);
    }

    /**
     * The outcome of adding the account arrives asynchronously in enterpriseAccountSetupCallback,
     * not as a return value.
     */
    public void addEnterpriseAccount(String accountToken) {
        enterpriseAccountSetup.addEnterpriseAccount(accountToken);
    }

    /**
     * Without any camera, only a toast is shown. When this app manages the device, it first calls
     * grantPermission for CAMERA through the Factory's PermissionUtil. If requestPermission
     * returns true the scanner starts at once; when the user grants a pending request,
     * onRequestPermissionsResult starts it instead.
     */
    public void onClickReadQRCode(View view) {
        if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)) {
            if (ProvisioningStateUtil.isManagedByTelledexDPC(this)) {
                PermissionUtil permissionUtil = new Factory(this).getPermissionUtil();
                permissionUtil.grantPermission(android.Manifest.permission.CAMERA, false);
            }
            if (PermissionUtil.requestPermission(this, android.Manifest.permission.CAMERA,
                    MY_PERMISSIONS_REQUEST_CAMERA, getString(R.string.dialog_camera_needed))) {
                triggerQRCodeScanTokenEnrollment();
            }
        } else {  // no camera found
            ToastUtil.showToastLong(this, R.string.toast_no_camera_found);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        LogWrapper.log(Level.INFO, LogWrapper.TOPIC.ENROLLMENT, "EnrollmentActivity started");

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_enrollment);
        Util.applyEdgeToEdge(this, R.id.toolbar_layout, R.id.content_frame);

        Toolbar toolbarMain = findViewById(R.id.toolbar_layout);
        // An empty title keeps the toolbar free of text.
        toolbarMain.setTitle("");
        setSupportActionBar(toolbarMain);

        toolbarMain.showOverflowMenu();
        addMenuProvider(this);

        // Lock task is started only for a device owner on Android 11 (R, API 30) or lower: API 30
        // pins the task, API 31 does not.
        if (ProvisioningStateUtil.isDeviceOwnerTelledexDPC(this) && BuildVersionUtil.DEVICE_SDK_INT <= Build.VERSION_CODES.R) {
            LogWrapper.log(Level.DEBUG, LogWrapper.TOPIC.ENROLLMENT, "EnrollmentActivity: startLockTask()");
            startLockTask();
        }

        // keep the screen on while this activity is shown
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Must be set here because onResume, which always follows onCreate, reads it.
        prefsUtil = new PreferencesUtil(getApplication());

        // The label depends only on profile ownership: a profile owner is stored as "work profile
        // (profile owner)", and every other state as "fully managed".
        String enrollmentType = ProvisioningStateUtil.isProfileOwnerTelledexDPC(getApplicationContext())
                ? "work profile (profile owner)" : "fully managed";
        EnrollmentInfoProcessingUtils.saveEnrollmentData(getApplicationContext(), enrollmentType);

        // Created with the admin component name and the forwarding callback, so account setup
        // outcomes reach the fragment's view model.
        if (enterpriseAccountSetup == null) {
            enterpriseAccountSetup = EnterpriseAccountSetup.fromComponentActivityOnCreate(
                    this,
                    new Factory(this).getAdminComponentName(),
                    enterpriseAccountSetupCallback);
        }

        // The fragment is tagged with its class name, which getEnrollmentActivityVM relies on to
        // find it again.
        showFragment(EnrollmentFragment.class.getName());
    }

    @Override
    public void onCreateMenu(@NonNull Menu menu, @NonNull MenuInflater menuInflater) {
        // Example: an app that is not device owner but may provision a managed device gets the
        // device-owner menu with the wipe item, because the second clause is then false. The debug
        // items are added in both cases.
        if (ProvisioningStateUtil.isProfileOwnerTelledexDPC(getApplicationContext())
                || (!ProvisioningStateUtil.isDeviceOwnerTelledexDPC(getApplicationContext()) && !ProvisioningStateUtil.isProvisioningAllowed(getApplicationContext(), DevicePolicyManager.ACTION_PROVISION_MANAGED_DEVICE))) {
            // profile owner, or not device owner and managed device provisioning not allowed
            menuInflater.inflate(R.menu.maintoolbar_settings_enrollment_po, menu);
        } else {
            // Add option to wipe the device.
            menuInflater.inflate(R.menu.maintoolbar_settings_enrollment_do, menu);
        }
        DebugMenuHelper.AddDebugMenu(menu, menuInflater);
    }

    @Override
    public boolean onMenuItemSelected(@NonNull MenuItem item) {
        // The logging item opens the log fragment, the wipe item asks for confirmation first, and
        // every other item is handed to DebugMenuHelper.
        int menuitemId = item.getItemId();
        if (menuitemId == R.id.menuitem_logging) {
            return showFragment(ShowLogfileFragment.class.getName());
        } else if (menuitemId == R.id.menuitem_wipe) {
            Context context = EnrollmentActivity.this;
            AlertDialog dialog = new AlertDialog.Builder(context)
                    .setMessage(R.string.wipe_device_dialog_warning)
                    .setPositiveButton(getString(R.string.yes), (dialogInterface, which) -> {
                        DevicePolicyManager dpm = (DevicePolicyManager) getApplicationContext().getSystemService(DEVICE_POLICY_SERVICE);
                        if (dpm != null) {
                            Logger.info("EnrollmentActivity: Trying to wipe device now!");

                            // From Android 14 (UPSIDE_DOWN_CAKE, API 34), a non-profile-owner
                            // calls wipeDevice; on older versions, or as profile owner, wipeData
                            // is called. Both calls also clear external storage.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE && ProvisioningStateUtil.isProfileOwnerTelledexDPC(getApplicationContext()) == false) {
                                dpm.wipeDevice(DevicePolicyManager.WIPE_EXTERNAL_STORAGE);
                            } else {
                                dpm.wipeData(DevicePolicyManager.WIPE_EXTERNAL_STORAGE);
                            }
                        }
                    })
                    .setNegativeButton(getString(R.string.no), null)
                    .create();
            dialog.show();
            return true;
        }

        return DebugMenuHelper.onOptionsItemSelectedDebug(item, this, null, null);
    }

    /**
     * The view model returns a string resource id, where 0 means no error. Any other id is logged
     * and shown in a dialog, and then the text fields are reset and saved so the rejected values
     * do not persist.
     */
    public void onQrCodeScanned(String encodedServerResponse) {
        EnrollmentActivityVM viewModel = getEnrollmentActivityVM();
        if (viewModel != null) {
            @StringRes int msgId = viewModel.onQrCodeScanned(encodedServerResponse);
            if (msgId != 0) {
                Logger.error("Error dialog: {}", getString(msgId));
                DialogUtil.showMessageOK(this, null, getString(msgId), null);

                // reset the text field values
                viewModel.resetTextFieldValues();
                viewModel.saveTextFieldValuesToSharedPrefs();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions, @NonNull int[] grantResults) {

        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_CAMERA: {
                // An empty grantResults array, as Android returns for an interrupted request,
                // counts as denied; an IllegalStateException while launching the scanner is
                // swallowed, so no scan starts.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    try {
                        triggerQRCodeScanTokenEnrollment();
                    } catch (IllegalStateException e) {
                        // ignored
                    }
                } else {
                    Logger.debug("No permission via callback");
                }
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Checked on every resume, so coming back here after enrollment succeeded moves on at
        // once; a device owner leaves lock task first, and finish keeps Back from returning to
        // this screen.
        if (prefsUtil.getBoolean("enrollment_successful")) {
            Intent nextActivity = new Intent(EnrollmentActivity.this, MainToolbarActivity.class);
            if (ProvisioningStateUtil.isDeviceOwnerTelledexDPC(this)) {
                stopLockTask();
            }
            startActivity(nextActivity);
            finish();
        }
    }
}
