/*
 * Handles the selection of debug menu items by mapping each menu id to one device-management test
 * action and running it against the passed activity. The single static handler builds a
 * preferences helper, the device policy manager, the admin component and the application object
 * once, and every case uses only the ones it needs. Actions either write preferences, call
 * DevicePolicyManager or app helpers directly, show a confirmation dialog first, or move slow work
 * onto RxJava io schedulers, WorkManager or a background thread. Cases that end with break close
 * the drawer and return true when a drawer is passed; cases that return false leave the drawer
 * open.
 */
package com.telledex.dpc.common;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.PendingIntent;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.PersistableBundle;
import android.os.UserManager;
import android.provider.Settings;
import android.telephony.data.ApnSetting;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.WorkRequest;

import com.telledex.dpc.DeviceAdminReceiver;
import com.telledex.dpc.FirebaseMessagingService;
import com.telledex.dpc.R;
import com.telledex.dpc.controller.constants.NotificationEnum;
import com.telledex.dpc.controller.logic.ManageDedicatedDeviceLogic;
import com.telledex.dpc.controller.logic.SecurityProfileLogic;
import com.telledex.dpc.main.TelledexDPCApplication;
import com.telledex.dpc.persistence.daos.JobStepConfigurationWrapperDao;
import com.telledex.dpc.persistence.daos.WiFiSuggestionsInstalledDAO;
import com.telledex.dpc.persistence.databases.WiFiConfDataWrapperDatabase;
import com.telledex.dpc.ui.activities.EnrollmentActivityAsLauncher;
import com.telledex.dpc.ui.activities.MainToolbarActivity;
import com.telledex.dpc.ui.activities.SecurityPasswordInfoDialogActivity;
import com.telledex.dpc.util.DeviceAdminReceiverUtil;
import com.telledex.dpc.util.EnrollmentInfoProcessingUtils;
import com.telledex.dpc.util.rootcheck.RootCheckApis;
import com.telledex.dpc.util.rootcheck.RootCheckUtil;
import com.telledex.dpc.workers.RemoveRequestedPermissionsWorker;
import com.telledex.dpc.workers.RenewManagedGooglePlayUserAccountWorker;
import com.telledex.dpc.wrapper.WorkManagerWrapper;

import io.reactivex.Completable;
import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executors;

import org.tinylog.Logger;

/**
 * Has only static members and keeps no state between calls, so each call rebuilds its helpers from
 * the activity it is given.
 */
public class DebugMenuHelper {

    public static void AddDebugMenu(Menu menuToInflate, MenuInflater inflater) {
    }

    /**
     * CheckResult is suppressed because several branches call RxJava subscribe and drop the
     * returned Disposable, which lint would otherwise flag.
     */
    @SuppressLint("CheckResult")
    public static boolean onOptionsItemSelectedDebug(MenuItem item, Activity activity, DrawerLayout drawerLayout,
                                                     Button testComplianceButton) {
        // These four values are built before the switch for all branches; most branches use only
        // one or two of them.
        PreferencesUtil prefsUtil = new PreferencesUtil(activity.getApplicationContext());
        // The manager comes from the application context, so it stays valid after the activity is
        // finished by branches that call finishAndRemoveTask.
        DevicePolicyManager dpm = (DevicePolicyManager) activity.getApplicationContext().getSystemService(Context.DEVICE_POLICY_SERVICE);
        ComponentName cn = DeviceAdminReceiver.getComponentName(activity);
        // The cast assumes the application context is the app's own Application subclass; any
        // other type would throw ClassCastException here, before any branch runs.
        TelledexDPCApplication telledexDPCApplication = (TelledexDPCApplication) activity.getApplicationContext();

        // Used only by the branch that logs the GSF android id and the Play services version.
        Factory factory = new Factory(activity.getApplicationContext());

        // Handle item selection
        switch (item.getItemId()) {
            case R.id.startDedicatedDeviceModeEmpty:{
                // On devices below API 28 the branch returns false before the preference is
                // written, so nothing is stored and the drawer stays open.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                    return false;
                }
                // An empty set is saved under DEDICATED_DEVICE_MODE_APPS before the mode starts,
                // so the start always comes after the stored app list has been replaced.
                prefsUtil.saveStringSet("DEDICATED_DEVICE_MODE_APPS", new HashSet<>());
                new ManageDedicatedDeviceLogic(activity).startDedicatedDeviceMode();
                break;
            }

            case R.id.startDedicatedDeviceModeSingle:{
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                    return false;
                }
                // Same flow as the empty case, but the stored set holds one fixed package name.
                prefsUtil.saveStringSet("DEDICATED_DEVICE_MODE_APPS",
                        new HashSet<>(Arrays.asList(new String[]{"com.google.android.calendar"})));
                new ManageDedicatedDeviceLogic(activity).startDedicatedDeviceMode();
                break;
            }

            case R.id.startDedicatedDeviceModeMulti:{
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                    return false;
                }
                // Same flow again with a set of two fixed package names; as a HashSet, it keeps no
                // order between them.
                prefsUtil.saveStringSet("DEDICATED_DEVICE_MODE_APPS",
                        new HashSet<>(Arrays.asList(new String[]{"com.google.android.calendar", "com.android.chrome"})));
                new ManageDedicatedDeviceLogic(activity).startDedicatedDeviceMode();
                break;
            }

            case R.id.enableDedicatedDeviceMode:{
                // Only sets the mode flag and then runs the one-argument suspend/hide overload;
                // there is no API level check here, unlike the three start cases above.
                ManageDedicatedDeviceLogic manageDedicatedDeviceLogic = new ManageDedicatedDeviceLogic(activity);
                manageDedicatedDeviceLogic.setDedicatedDeviceMode(true);
                DeviceAdminReceiver.suspendOrHideAllApps(activity);
                return false;
            }

            case R.id.testCrypto:{
                // Round trip: encrypt and store a fixed value, log the raw stored form and the
                // decrypted form, then remove the key so the test leaves no preference behind.
                try {
                    String someUnencryptedDebugValueForCrypto = "sonne123";
                    Logger.warn("Encrypting test string and save it to shared prefs: " + someUnencryptedDebugValueForCrypto);
                    SharedPreferenceCryptoHandler cryptoHandler = new SharedPreferenceCryptoHandler(new Factory(activity));
                    cryptoHandler.saveSharedPrefEncrypted("DEBUG_TEST_CRYPTO", someUnencryptedDebugValueForCrypto);

                    // Reads the same key without decryption, which shows the form the encrypted
                    // value is stored in.
                    Logger.warn("The shared pref value in plain text: " + prefsUtil.get("DEBUG_TEST_CRYPTO"));
                    Logger.warn("Decrypted: " + cryptoHandler.getEncryptedSharedPref("DEBUG_TEST_CRYPTO"));
                    prefsUtil.removePreference("DEBUG_TEST_CRYPTO");
                    return false;
                }
                catch (Exception e) {
                    // Any failure in the round trip is logged and swallowed; in that case the test
                    // key is not removed.
                    Logger.error(e);
                    return false;
                }
            }

            case R.id.reset_enrollment_menu_item:{
                DebugHelperUtil.resetEnrollment(activity);
                // Closes the activity and removes its task from recents once the reset call has
                // returned.
                activity.finishAndRemoveTask();
                break;
            }
            case R.id.remove_deviceowner_menu_item:{
                // Nothing happens until the dialog answers; the lambda gets the pressed button,
                // and every button other than the positive one takes the else branch.
                DialogUtil.showMessageOKCancel(activity, "Remove Managed Google account and clear app data?", (dialog, which) -> {
                    if(which == DialogInterface.BUTTON_POSITIVE){
                        //remove disallow modify accounts
                        DebugHelperUtil.clearDisallowModifyAccounts(activity);
                        // remove Google Accounts registered by Work
                        Util.removeWorkAccounts(activity, () -> {
                            // Device owner removal and clearing of the app's own data run only
                            // inside the callback, that is, once account removal reports back;
                            // clearApplicationUserData wipes this app's data and stops its
                            // process.
                            DebugHelperUtil.removeDeviceOwner(activity.getApplicationContext());
                            ((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).clearApplicationUserData();
                        });
                    }
                    else {
                        // The other button still removes device owner, but keeps the accounts and
                        // the app data.
                        DebugHelperUtil.removeDeviceOwner(activity.getApplicationContext());
                    }
                    // Runs for either button right after the branch above returns, which can be
                    // before the account removal callback has fired.
                    activity.finishAndRemoveTask();
                });
                break;
            }
            case R.id.reset_password_policy:{
                SecurityProfileLogic securityProfileLogic = new SecurityProfileLogic(activity);
                // Delegates the whole reset to SecurityProfileLogic; this branch keeps no state of
                // its own.
                securityProfileLogic.resetGenericSecuritySettings();
                break;
            }
            case R.id.password_expiration:{
                DevicePolicyManager manager = (DevicePolicyManager) activity.getSystemService(Context.DEVICE_POLICY_SERVICE);
                // The timeout is in milliseconds, so 15000 means the password expires 15 seconds
                // after it is set.
                manager.setPasswordExpirationTimeout(DeviceAdminReceiver.getComponentName(activity), 15000);
                Logger.info("setPasswordExpirationTimeout with 15s");
                break;
            }
            case R.id.clearDISALLOW_MODIFY_ACCOUNTS:{
                DebugHelperUtil.clearDisallowModifyAccounts(activity);
                break;
            }
            case R.id.getNewManagedGooglePlayAccount: {
                try {
                    // Builds and enqueues a single run of the renewal worker; the work runs later
                    // under WorkManager, not on this thread.
                    WorkRequest work = new OneTimeWorkRequest.Builder(RenewManagedGooglePlayUserAccountWorker.class).build();
                    WorkManager.getInstance(activity.getApplicationContext()).enqueue(work);
                }
                catch(Throwable e) {
                    // Throwable is caught so that an error from WorkManager, for example when it
                    // is not initialised, is logged instead of crashing the menu.
                    Logger.error(e);
                }
                return false;
            }
            case R.id.revert_hide_suspend_property_of_all_apps:{
                // Passes false to undo hiding and suspension for the launcher apps plus the
                // fallback list; the stored file is deleted only after the apps have been
                // restored.
                DeviceAdminReceiver.suspendOrHideAllApps(activity, false, AppsUtil.getAppsWithLauncherPlusFallback(activity));
                activity.deleteFile("AppsWithLaunchIntent.json");
                break;
            }
            case R.id.hide_suspend_all_apps:{
                // The same call with true hides or suspends those apps; the stored file is left in
                // place.
                DeviceAdminReceiver.suspendOrHideAllApps(activity, true, AppsUtil.getAppsWithLauncherPlusFallback(activity));
                break;
            }
            case R.id.enable_all_systen_apps:{
                // Built from the Application object, while the branches below build AppsUtil from
                // the activity.
                new AppsUtil(activity.getApplication()).enableAllSystemApps();
                return false;
            }
            case R.id.hide_app:{
                // Hides one fixed package; the next two branches unhide and uninstall the same
                // package.
                new AppsUtil(activity).setApplicationHidden("com.google.android.calendar", true);
                return false;
            }
            case R.id.unhide_app:{
                new AppsUtil(activity).setApplicationHidden("com.google.android.calendar", false);
                return false;
            }
            case R.id.uninstall_app:{
                new AppsUtil(activity).localUninstall("com.google.android.calendar");
                return false;
            }
            case R.id.add_to_hidden_apps_list:{
                // Adds the fixed package to the stored HIDDEN_APPS_SET; duplicates are absorbed by
                // the string set, and no app is hidden by this call itself.
                new PreferencesUtil(activity).addToStringSet("HIDDEN_APPS_SET", "com.google.android.calendar");
                return false;
            }
            case R.id.delete_all_pending_configs:{
                // Room does not allow clearAllTables on the main thread, so the database is
                // wrapped in an Observable and cleared on the io scheduler.
                Observable.just(WiFiConfDataWrapperDatabase.getInstance(activity))
                        .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                        .subscribe(db -> db.clearAllTables());
                break;
            }
            case R.id.get_all_pending_configs:{
                // The query runs on io and the result is delivered on the main thread, because a
                // Toast must be shown from the UI thread.
                WiFiConfDataWrapperDatabase.getInstance(activity).wiFiConfDataWrapperDAO().getAllAsync()
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(dao -> Toast.makeText(activity, "" + dao.size(),
                                Toast.LENGTH_SHORT).show(),
                                throwable -> Toast.makeText(activity, "Error: " + throwable.getMessage(),
                        Toast.LENGTH_SHORT).show(),
                                () -> Toast.makeText(activity, "0", Toast.LENGTH_SHORT).show()
                        );
                break;
            }
            case R.id.createLotsOfLogEntries:{

                // The loop runs on its own thread so the 500000 log calls do not block the UI; the
                // drawer closes while the thread is still writing.
                new Thread(() -> {
                    long index = 0;
                    // The index goes from 0 to 499999 and is raised inside the log call, so each
                    // line carries its own number.
                    while(index < 500000){
                        Logger.warn("\ud83d\udd25  No. " + index++);
                    }
                }).start();

                break;
            }

            case R.id.test_delete_push_token:{

                // The token call runs on a new single-thread executor, keeping it off the main
                // thread; any exception it throws is logged inside the task.
                Executors.newSingleThreadExecutor().execute(() -> {
                    try {
                        // event though this method states delete push-token before entrire data wipe
                        // it definitively can be called manually via test menu
                        FirebaseMessagingService.unregisterPushTokenBeforeWipe();
                    }
                    catch (Exception e) {
                        Logger.error(e, "Could not force push token deletion...");
                    }
                });
                break;
            }

            case R.id.test_force_new_push:{

                // Runs off the main thread like the branch above; the activity is finished only if
                // the deletion call returns without throwing.
                Executors.newSingleThreadExecutor().execute(() -> {
                    try {
                        Logger.warn("Forcing new push token generation.");
                        // The last argument is passed as null.
                        FirebaseMessagingService.forcePushTokenDeletionFirebase(
                                prefsUtil,
                                activity.getApplication().getApplicationContext(),
                                null);
                        Logger.warn("Closing Application after deletion of firebase instance.");

                        // This call is made from the executor thread, after the token deletion has
                        // finished.
                        activity.finishAndRemoveTask();
                    } catch (Exception e) {
                        Logger.error(e, "Could not force push token generation...");
                    }
                });

                break;
            }
            case R.id.toogle_push_behavior:{

                final String newPushStateText = "Push is: ";
                // The key stores whether push is disabled, so the flip turns false into true, and
                // the toast then reads "Push is: Disabled".
                boolean newPushState = !prefsUtil.getBoolean("push_disabled");
                prefsUtil.saveBoolean("push_disabled", newPushState);

                Toast.makeText(activity, newPushStateText + (newPushState ? "Disabled" : "Enabled"),
                        Toast.LENGTH_SHORT).show();

                break;
            }

            case R.id.test_sync_settings:{
                // The old unique work is cancelled first so that initPeriodicSettingsSyncWorker
                // schedules the periodic sync from a fresh state.
                if(telledexDPCApplication != null) {
                    new WorkManagerWrapper(activity.getApplicationContext())
                            .cancelUniqueWork("UNIQUE_SYNC_SETTINGS");
                    telledexDPCApplication.initPeriodicSettingsSyncWorker();
                }
                break;
            }
            case R.id.test_locking:{

                throw new RuntimeException("TODO SF needs refactoring...");
            }
            case R.id.test_user_wipe: {
                // The wipe runs only after the positive button is pressed; the negative button has
                // no listener and only closes the dialog.
                new AlertDialog.Builder(activity)
                        .setMessage(R.string.wipe_device_dialog_warning)
                        .setPositiveButton(activity.getString(R.string.yes), (dialog, which) -> {
                            DevicePolicyManager dpm2 = (DevicePolicyManager) activity.getApplicationContext().getSystemService(Context.DEVICE_POLICY_SERVICE);
                            // A null manager ends the click handler without doing anything.
                            if (dpm2 == null) return;

                            // From API 34 on, wipeDevice is called instead of wipeData; both get
                            // the flag that also erases external storage.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                                dpm2.wipeDevice(DevicePolicyManager.WIPE_EXTERNAL_STORAGE);
                            }
                            else {
                                dpm2.wipeData(DevicePolicyManager.WIPE_EXTERNAL_STORAGE);
                            }
                        })
                        .setNegativeButton(activity.getString(R.string.no), null)
                        .create()
                        .show();
                break;
            }

            case R.id.test_show_compliance_notification:{
                Intent destinationIntent = new Intent(activity, MainToolbarActivity.class);
                // The extra tells MainToolbarActivity which fragment to open when the notification
                // is tapped.
                destinationIntent.putExtra("FRAGMENT_TO_OPEN", "FRAGMENT_TO_OPEN_COMPLIANCE");

                // Request code 0 together with FLAG_UPDATE_CURRENT reuses a matching pending
                // intent and replaces its extras; FLAG_IMMUTABLE is required by Android 12 and
                // later when a mutability flag is given.
                PendingIntent pressNotificationIntent = PendingIntent.getActivity(activity, 0, destinationIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                NotificationUtil.showNotification(activity, activity.getString(R.string.compliance_violation_title),
                        activity.getString(R.string.compliance_violation_content),
                        NotificationEnum.COMPLIANCE,
                        NotificationUtil.Channel.COMPLIANCE,
                        pressNotificationIntent,
                        true,
                        false);
                break;
            }

            case R.id.toggle_compliance_demo_mode:{

                final String newComplianceDemoModeText = "Compliance Demo Mode is: ";
                // Flips the stored demo flag, so false becomes true and the toast reads
                // "Compliance Demo Mode is: Enabled".
                boolean newComplianceDemoModeState = !prefsUtil.getBoolean("compliance_demo_mode");
                prefsUtil.saveBoolean("compliance_demo_mode", newComplianceDemoModeState);

                Toast.makeText(activity, newComplianceDemoModeText + (newComplianceDemoModeState ? "Enabled" : "Disabled"),
                        Toast.LENGTH_SHORT).show();

                if (testComplianceButton != null) {
                    // The test button is hidden while demo mode is on and shown again when it is
                    // off; a null button is skipped.
                    testComplianceButton.setVisibility(newComplianceDemoModeState ? View.GONE : View.VISIBLE);
                }

                break;
            }
            case R.id.send_safetynet_bServer:{

                RootCheckUtil rootCheckUtil = new RootCheckUtil(activity.getApplicationContext());
                // The result callback receives the check result and sends it to the server in the
                // background; the toast is chosen from the server reply.
                rootCheckUtil.RequestRootCheck(RootCheckApis.SafetyNet, rootCheckRes -> {

                    rootCheckRes.sendResultToServerAsync(activity.getApplicationContext())
                            .subscribe(v -> {
                                String messageText;

                                // An empty or blank reply is treated as failure and shows the last
                                // stored error; a non-empty reply is a success only if the server
                                // did not mark verification as failed.
                                if(Strings.isEmptyOrWhitespace(v)) {
                                    messageText = "Root check failure: " + rootCheckRes.lastOccurredError;
                                }
                                else if(!rootCheckRes.verificationFailedResponseFromServer) {
                                    messageText = "Root check success!";
                                }
                                else {
                                    messageText = "Root check failure: " + rootCheckRes.lastOccurredError;
                                }

                                Toast.makeText(activity, messageText,
                                        Toast.LENGTH_SHORT).show();
                            },
                                    ex -> Logger.error(ex, "Mini inventory failed because of networking exception."));}
                    );

                break;
            }

            case R.id.send_playintegrity_bServer:{

                RootCheckUtil rootCheckUtil = new RootCheckUtil(activity.getApplicationContext());
                // Same flow as the SafetyNet branch, but it uses the Play Integrity API.
                rootCheckUtil.RequestRootCheck(RootCheckApis.PlayIntegrity, rootCheckRes -> {

                    rootCheckRes.sendResultToServerAsync(activity.getApplicationContext())
                            .subscribe(v -> {
                                        String messageText;

                                        if(Strings.isEmptyOrWhitespace(v)) {
                                            messageText = "Root check failure: " + rootCheckRes.lastOccurredError;
                                        }
                                        else {
                                            // The token is logged only when the server reply is
                                            // not empty, before success or failure is decided.
                                            Logger.info("Play Integrity Result token encrypted: " + rootCheckRes.tokenResultFromGoogle);

                                            if(!rootCheckRes.verificationFailedResponseFromServer) {
                                                messageText = "Root check success!";
                                            }
                                            else {
                                                messageText = "Root check failure: " + rootCheckRes.lastOccurredError;
                                            }
                                        }

                                        Toast.makeText(activity, messageText,
                                                Toast.LENGTH_SHORT).show();
                                    },
                                    ex -> Logger.error(ex, "Mini inventory failed because of networking exception."));}
                    );

                break;
            }

            case R.id.show_configured_override_apn:
                // Override APNs need API 28; on older devices nothing is done, but the branch
                // still reaches break and closes the drawer.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    // The manager is wrapped in an Observable so that the APN query and the
                    // logging run on the io scheduler.
                    Observable.just(dpm)
                            .subscribeOn(Schedulers.io())
                            .subscribe(dpm2 -> {
                                List<ApnSetting> overrrideApns = dpm2.getOverrideApns(cn);
                                Logger.info("Number of configured APNs: {}", overrrideApns.size());
                                for (ApnSetting apn : overrrideApns){
                                    Logger.info("Name: " + apn.getApnName());
                                    Logger.info("Entry name: " + apn.getEntryName());
                                    Logger.info("MCC/MNC: " + apn.getOperatorNumeric());
                                    Logger.info("APN Type bitmask: " + apn.getApnTypeBitmask());
                                    Logger.info("Auth Type: " + apn.getAuthType());
                                    Logger.info("MMSC: " + apn.getMmsc());
                                    // From API 29 the string getter is used; older levels fall
                                    // back to the address getter.
                                    Logger.info("MMS Proxy: " + (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? apn.getMmsProxyAddressAsString() : apn.getMmsProxyAddress()));
                                    Logger.info("MMS Proxy Port: " + apn.getMmsProxyPort());
                                    Logger.info("MVNO Type: " + apn.getMvnoType());
                                    Logger.info("Network Type bitmask: " + apn.getNetworkTypeBitmask());
                                    Logger.info("User: " + apn.getUser());
                                    // the password itself is not written to the log
                                    Logger.info("Password: " + (apn.getPassword() == null || apn.getPassword().isEmpty() ? "<not set>" : "<hidden>"));
                                    Logger.info("Protocol: " + apn.getProtocol());
                                    Logger.info("Roaming Protocol: " + apn.getRoamingProtocol());
                                    Logger.info("Proxy: " + (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? apn.getProxyAddressAsString() : apn.getProxyAddress()));
                                    Logger.info("Proxy Port: " + apn.getProxyPort());
                                    Logger.info("--------------------------------------------------------------");
                                    Logger.info("--------------------------------------------------------------");
                                    Logger.info("--------------------------------------------------------------");
                                }
                            });
                    // The toast is shown right away, possibly before the background logging has
                    // finished.
                    Toast.makeText(activity, "APN entries written to log file", Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.disable_override_apn:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    Observable.just(dpm)
                            .subscribeOn(Schedulers.io())
                            .subscribe(dpm2 -> {
                                // The list is logged by count and then each APN is removed by its
                                // id; the override feature is switched off only after all
                                // removals.
                                List<ApnSetting> overrrideApns = dpm2.getOverrideApns(cn);
                                Logger.info("Number of configured APNs: {}", overrrideApns.size());
                                for (ApnSetting apn : overrrideApns){
                                    dpm2.removeOverrideApn(cn, apn.getId());
                                }
                                dpm2.setOverrideApnsEnabled(cn, false);
                            });
                    // Shown straight away, while the removal may still be running on the io
                    // thread.
                    Toast.makeText(activity, "Removed configured APNs and disabled override function", Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.log_dpc_permission_state:{
                try {
                    PackageInfo packageInfo;
                    // API 33 and later need the PackageInfoFlags overload; older levels use the
                    // int-flags overload with the same GET_PERMISSIONS flag.
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                        packageInfo = activity.getApplicationContext().getPackageManager().getPackageInfo(activity.getApplicationContext().getPackageName(), PackageManager.PackageInfoFlags.of(PackageManager.GET_PERMISSIONS));
                    else
                        packageInfo = activity.getApplicationContext().getPackageManager().getPackageInfo(activity.getApplicationContext().getPackageName(), PackageManager.GET_PERMISSIONS);

                    if(packageInfo != null){
                        // for each required permission, log its state
                        String[] permissions = packageInfo.requestedPermissions;
                        // requestedPermissions is null when the package requests no permissions,
                        // so nothing is logged then.
                        if (permissions != null){
                            for (String p : Arrays.asList(permissions)){
                                // The policy grant state of each permission requested by this app
                                // is read for the admin component and logged at a level that
                                // matches it.
                                int grantState = dpm.getPermissionGrantState(cn, activity.getApplicationContext().getPackageName(), p);
                                if(grantState == DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED)
                                    Logger.info(p + " GRANT STATE GRANTED");
                                else if(grantState == DevicePolicyManager.PERMISSION_GRANT_STATE_DENIED)
                                    Logger.warn(p + " GRANT STATE DENIED");
                                else if(grantState == DevicePolicyManager.PERMISSION_GRANT_STATE_DEFAULT)
                                    Logger.warn(p + " GRANT STATE DEFAULT");
                                else
                                    Logger.warn(p + " GRANT STATE UNKNOWN: " + grantState);
                            }
                        }
                    }
                    // The success path breaks here, inside the try; the catch path shows a toast
                    // and reaches the break after it, so both close the drawer.
                    break;
                }
                catch (PackageManager.NameNotFoundException e) {
                    Toast.makeText(activity, "Failed to log permissions: " + e.getMessage(),
                            Toast.LENGTH_LONG).show();
                }
                break;
            }

            case R.id.log_test_options: {

                TestOptionsUtil toUtil = new TestOptionsUtil(activity);

                // Goes through every enum constant and logs its name, its server name and whether
                // it is enabled on this device.
                for(TestOptionsUtil.TEST_OPTIONS to : TestOptionsUtil.TEST_OPTIONS.values()) {
                    boolean active = toUtil.isTestOptionEnabled(to);
                    Logger.warn("Test option: {}\nserver name: {}\nactive: {}", to.name(), to.getServerName(), active);
                }
                break;
            }

            case R.id.install_apk: {
                // The file path is the app-specific external files directory plus a fixed APK file
                // name.
                final String apkFound = activity.getApplicationContext().getExternalFilesDir(null).getAbsolutePath() + "/whatsapp.apk";

                // The break after the closing brace still belongs to this case, so the drawer
                // closes after installation starts.
                PackageInstallUtil.installPackage(activity.getApplicationContext(), "com.whatsapp", apkFound);
            }
            break;

            case R.id.test_getStorageEncryptionStatus:{
                // The three active states get readable labels; any other value, such as an
                // inactive or unsupported status, is logged as the raw number.
                int encryptionStatus = dpm.getStorageEncryptionStatus();
                String status;
                switch (encryptionStatus){
                    case DevicePolicyManager.ENCRYPTION_STATUS_ACTIVE:
                        status = "ENCRYPTION_STATUS_ACTIVE (full-disk encryption)";
                        break;
                    case DevicePolicyManager.ENCRYPTION_STATUS_ACTIVE_DEFAULT_KEY:
                        status = "ENCRYPTION_STATUS_ACTIVE_DEFAULT_KEY (full-disk encryption)";
                        break;
                    case DevicePolicyManager.ENCRYPTION_STATUS_ACTIVE_PER_USER:
                        status = "ENCRYPTION_STATUS_ACTIVE_PER_USER (file-based encryption)";
                        break;
                    default:
                        status = "getStorageEncryptionStatus: " + encryptionStatus;
                }
                Logger.debug(status);


                // After logging, the branch also opens the write-settings screen for this app, the
                // same screen as the next branch.
                Intent i = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                // The "package:" URI opens the settings page for this app instead of the general
                // list.
                i.setData(Uri.parse("package:" + activity.getPackageName()));
                activity.startActivity(i);
                return false;
            }
            case R.id.test_openAndroidPermissionsMenu:{
                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                intent.setData(Uri.parse("package:" + activity.getPackageName()));
                activity.startActivity(intent);
                return false;
            }
            case R.id.test_openSecurityPasswordInfoDialogActivity:{
                NotificationEnum notificationEnum = NotificationEnum.CHANGE_PROFILE_PASSWORD;

                Intent intent = new Intent(activity.getApplicationContext(), SecurityPasswordInfoDialogActivity.class);
                // NEW_TASK is needed because the application context is used to build the intent;
                // CLEAR_TOP reuses an existing instance of the dialog activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                // The device-or-profile value and the enum name used as the action tell the dialog
                // activity which password change to explain.
                intent.putExtra("INTENT_EXTRA_DEVICE_OR_PROFILE", notificationEnum.getDeviceOrProfile().toString());
                intent.setAction(notificationEnum.toString());
                activity.startActivity(intent);
                return false;
            }
            case R.id.test_setPasswordComplexityHigh: {
                // Password complexity levels need API 31, so older devices return without changing
                // anything; the next three branches use the same guard.
                if(Build.VERSION.SDK_INT < Build.VERSION_CODES.S){
                    return false;
                }
                dpm.setRequiredPasswordComplexity(DevicePolicyManager.PASSWORD_COMPLEXITY_HIGH);
                return false;
            }
            case R.id.test_setPasswordComplexityMedium: {
                if(Build.VERSION.SDK_INT < Build.VERSION_CODES.S){
                    return false;
                }
                dpm.setRequiredPasswordComplexity(DevicePolicyManager.PASSWORD_COMPLEXITY_MEDIUM);
                return false;
            }
            case R.id.test_setPasswordComplexityLow: {
                if(Build.VERSION.SDK_INT < Build.VERSION_CODES.S){
                    return false;
                }
                dpm.setRequiredPasswordComplexity(DevicePolicyManager.PASSWORD_COMPLEXITY_LOW);
                return false;
            }
            case R.id.test_setPasswordComplexityNone: {
                // Here the guard is inverted, but the result is the same: the call is made only on
                // API 31 and later, and false is returned either way.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S){
                    dpm.setRequiredPasswordComplexity(DevicePolicyManager.PASSWORD_COMPLEXITY_NONE);
                }
                return false;
            }
            case R.id.test_setCameraPermission_grant: {
                // Forces camera permission on for this app; the two branches below deny it or give
                // control back to the user with the default state.
                dpm.setPermissionGrantState(cn, activity.getPackageName(), Manifest.permission.CAMERA,
                        DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED);

                return false;
            }

            case R.id.test_setCameraPermission_deny: {

                dpm.setPermissionGrantState(cn, activity.getPackageName(), Manifest.permission.CAMERA,
                        DevicePolicyManager.PERMISSION_GRANT_STATE_DENIED);

                return false;
            }

            case R.id.test_setCameraPermission_default: {

                dpm.setPermissionGrantState(cn, activity.getPackageName(), Manifest.permission.CAMERA,
                        DevicePolicyManager.PERMISSION_GRANT_STATE_DEFAULT);

                return false;
            }
            case R.id.test_setLocationPermissions_default: {
                dpm.setPermissionGrantState(cn, activity.getPackageName(), Manifest.permission.ACCESS_COARSE_LOCATION,
                        DevicePolicyManager.PERMISSION_GRANT_STATE_DEFAULT);

                dpm.setPermissionGrantState(cn, activity.getPackageName(), Manifest.permission.ACCESS_FINE_LOCATION,
                        DevicePolicyManager.PERMISSION_GRANT_STATE_DEFAULT);

                // Background location exists as a permission only from API 29, so it is reset only
                // there; the coarse and fine states are reset on every level.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                    dpm.setPermissionGrantState(cn, activity.getPackageName(), Manifest.permission.ACCESS_BACKGROUND_LOCATION,
                            DevicePolicyManager.PERMISSION_GRANT_STATE_DEFAULT);

                return false;
            }

            case R.id.getGsfAndroidId:{
                Logger.warn("android_id: "+ EnrollmentInfoProcessingUtils.getGsfAndroidId(activity));

                // Uses the factory built before the switch to log the installed version of Google
                // Play services.
                Logger.warn("com.google.android.gms: " + factory.getAppsUtil().getAppVersion("com.google.android.gms"));
                Logger.info("");
                return false;
            }

            case R.id.autoRemoveRequestedPermissionsNoLongerNeeded:{
                // Enqueues a single run of the worker that removes requested permissions; the work
                // itself is done later by WorkManager.
                WorkRequest work = new OneTimeWorkRequest.Builder(RemoveRequestedPermissionsWorker.class).build();
                WorkManager.getInstance(activity.getApplicationContext()).enqueue(work);
                return false;
            }

            case R.id.settings_suspend:{
                try {
                    // Logs the state before the change, so the log shows both sides of the call.
                    Logger.info(String.format("isPackageSuspended(%s): %s", "com.android.settings",
                            Boolean.valueOf(dpm.isPackageSuspended(cn, "com.android.settings"))));
                    // setPackagesSuspended returns the packages it could not suspend, so an empty
                    // array means success.
                    String[] notSuspendedPackages = dpm.setPackagesSuspended(cn, new String[]{"com.android.settings"}, true);
                    Logger.info("Suspending com.android.settings " + (notSuspendedPackages.length != 0 ? "NOT successful" : "successful"));
                    return false;
                }
                catch (Exception e) {
                    // Only the exception message is logged, for example for a SecurityException
                    // when this app is not the admin.
                    Logger.error(e.getMessage());
                    return false;
                }
            }

            case R.id.settings_hide:{
                Logger.info(String.format("isApplicationHidden(%s): %s", "com.android.settings",
                        Boolean.valueOf(dpm.isApplicationHidden(cn, "com.android.settings"))));
                // setApplicationHidden returns true when the hidden state was applied, so false is
                // logged as not successful.
                boolean hidden = dpm.setApplicationHidden(cn, "com.android.settings", true);
                Logger.info("Hiding com.android.settings " + (!hidden ? "NOT successful" : "successful"));
                return false;
            }

            case R.id.enable_test_app___bug_36312:{

                new AlertDialog.Builder(activity)
                        .setMessage("If you proceed, this will enable the App FreeBalls (free.balls3). This can be used to reproduce bug #36312")
                        .setPositiveButton(activity.getString(R.string.button_ok), (dialog, which) -> {
                            // Only the positive button lifts the suspension of one fixed package;
                            // cancel only closes the dialog.
                            dpm.setPackagesSuspended(DeviceAdminReceiver.getComponentName(activity), new String[]{"free.balls3"}, false);
                        })
                        .setNegativeButton(activity.getString(R.string.button_cancel), null)
                        .create()
                        .show();

                return false;
            }

            case R.id.disable_play_store___bug_36008: {
                new AlertDialog.Builder(activity)
                        .setMessage("If you proceed, this will put the Play Store on the suspend/disable list. It will also suspend/hide all apps on this list, if the active password is currently not sufficient, or the admin set/reset the password. This can be used to reproduce bug #36008")
                        .setPositiveButton(activity.getString(R.string.button_ok), (dialog, which) -> {
                            // The store package is added to the current launcher-app set and the
                            // stored file is rewritten with it before the password check.
                            HashSet<String> currentAppsWithLauncher = AppsUtil.getAppsWithLauncher(activity);
                            currentAppsWithLauncher.add("com.android.vending");

                            AppsUtil.updateInstalledAppsFile(activity, currentAppsWithLauncher);

                            // Apps are hidden or suspended only when the active password is not
                            // sufficient for device and work profile, or when it must be changed.
                            if(!ProvisioningStateUtil.isActivePasswordSufficientForDeviceAndWP(activity) || ProvisioningStateUtil.passwordNeedsChange(activity)){
                                // hide / suspend all apps
                                DeviceAdminReceiver.suspendOrHideAllApps(activity, true, AppsUtil.getAppsWithLauncherPlusFallback(activity));
                            }
                        })
                        .setNegativeButton(activity.getString(R.string.button_cancel), null)
                        .create()
                        .show();
                return false;
            }

            case R.id.requestManageAppAllFilesAccessPermission:
                // The all-files-access settings screen needs API 30; below that, nothing happens.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    final Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);

                    // Uri.fromParts builds the same "package:" URI for this app as the parse calls
                    // in the branches above.
                    Uri uri = Uri.fromParts("package", activity.getPackageName(), null);
                    intent.setData(uri);
                    activity.startActivity(intent);
                }
                return false;

            case R.id.testZeroTouchEnrollmentLayout: {

                // Puts together admin extras like those sent at provisioning, with a profile key,
                // a base64 CA public key and an enrollment URL, to open the enrollment screen with
                // them.
                PersistableBundle adminExtras = new PersistableBundle();

                adminExtras.putString("zero_touch_profile_key", "ZERO_TOUCH_PROFILE_KEY_PLACEHOLDER");
                adminExtras.putString("ca_public_key_base64", "MIIC+zCCAeOgAwIBAgIRAPiQHH/C/6F81NJ3PEMOX30wDQYJKoZIhvcNAQELBQAwJDEiMCAGA1UEAwwZYk1EIENlcnRpZmljYXRlIEF1dGhvcml0eTAgFw0yMzAzMDkxNDUxMTRaGA8yMTIyMDMxMDE0NTExNFowJDEiMCAGA1UEAwwZYk1EIENlcnRpZmljYXRlIEF1dGhvcml0eTCCASIwDQYJKoZIhvcNAQEBBQADggEPADCCAQoCggEBAJR6T22+yUZ1/3Qfuh91MZvkRJ5zJg5h5BGIQleeXug6UVUGWA20m1Hj5o44uxMGRANe+D6R0vC0IF4sZ+RKLzffmoRyuEUW73j8fbm/iTZ9SJ6NhWe4KzVFbMbad8zStTlP2YlTxdDANuO1eL5AzDGE9gVLIUjHURsKsvvNX3+M5MMfyE3FJh7q/kwZ3gnzQk8zPFLJ2+cvsm+zu8uLNw16DGJNRUTA7pOui4t5pm5csYStMdTLAPGrQGAogjc1IOoflOkziGR1xB8S4JhsUyLH953leXT3N+56q/AW61wNGsWdwI+sduHHX6BeJO1oxePSAJReq5STbKz/TOOAB4sCAwEAAaMmMCQwEgYDVR0TAQH/BAgwBgEB/wIBADAOBgNVHQ8BAf8EBAMCAYYwDQYJKoZIhvcNAQELBQADggEBABtf4sjFiN26DsVf6npUkxfBu8WLDikfrDzcF6eZoiUI8YkeeS0Jkiiagf8Snlpyua0Ag2j3/eOCeVfaCv9bXqgvhh63grqRV+5Hh03Z8yUn3Qsl1gpkxVJLJC//bpzsMvVrCxGCUgZHxFzdsvs+pZ+cmQF2rl4L1RIr0d9ZzFTHga7X4tlRIb9MRTvnZ6gzvPtOehJnXzYCqZM40AQmNQQ2m9LXW9MbfEfeDCv/kpPhJWstI+uiGY6+yUc9MhNefrgJ1aY81b1N9JrSEz9wmKzeAlT4P7SWPhgR+NPpkMSKOZgNQ6z3+5Niv9+hOMFH6/fsklFTxLTQk4jLfvuJkp0=");
                adminExtras.putString("enrollment_url", "enrollment.example:8443");

                Intent i = new Intent(activity, EnrollmentActivityAsLauncher.class);

                // The bundle goes under the platform's provisioning admin extras key so that the
                // enrollment activity reads it as it would at provisioning.
                i.putExtra("android.app.extra.PROVISIONING_ADMIN_EXTRAS_BUNDLE", adminExtras);

                activity.startActivity(i);
                return false;
            }

            case R.id.test_ForceRegisterBroadcastReceivers:{
                // Builds a new Factory here instead of using the one made before the switch.
                new Factory(activity.getApplicationContext()).getUtil().enableBroadcastReceivers();
                return false;
            }

            case R.id.test_setCrossProfilePackages: {

                Set<String> packages = new HashSet<String>();
                packages.add("com.google.android.gm");

                // Cross-profile packages need API 30; the value is read back after setting it, so
                // the log shows what the system stored.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    dpm.setCrossProfilePackages(cn, packages);
                    Logger.warn("setCrossProfilePackages is now set to " + dpm.getCrossProfilePackages(cn));
                }
                else {
                    ToastUtil.showToastLong(activity.getApplicationContext(), "setCrossProfilePackages requires API level R (current min is 24)");
                }

                return false;
            }
            case R.id.test_toggle_DISALLOW_ADD_USER:{
                // Passes the restriction key and the manager to toggleUserRestriction; this branch
                // has no API level check.
                DeviceAdminReceiverUtil.toggleUserRestriction(activity.getApplicationContext(), dpm,
                        UserManager.DISALLOW_ADD_USER);
                return false;
            }
            case R.id.test_toggle_DISALLOW_ADD_MANAGED_PROFILE:{

                // Three cases: API 26 to 29 toggles the restriction, API 30 and later do nothing,
                // and lower levels show a toast.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                    DeviceAdminReceiverUtil.toggleUserRestriction(activity.getApplicationContext(), dpm,
                            UserManager.DISALLOW_ADD_MANAGED_PROFILE);
                }
                else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    // nothing is toggled from API level R on
                }
                else{
                    ToastUtil.showToastLong(activity.getApplicationContext(), "Field requires API level 26 (current min is 24)");
                }

                return false;
            }
            case R.id.test_toggle_DISALLOW_CROSS_PROFILE_COPY_PASTE:{
                DeviceAdminReceiverUtil.toggleUserRestriction(activity.getApplicationContext(), dpm,
                        UserManager.DISALLOW_CROSS_PROFILE_COPY_PASTE);
                return false;
            }

            case R.id.test_toggle_DISALLOW_CONTENT_SUGGESTIONS:{
                // The next three restrictions need API 29; on older devices only a toast is shown.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    DeviceAdminReceiverUtil.toggleUserRestriction(activity.getApplicationContext(), dpm,
                            UserManager.DISALLOW_CONTENT_SUGGESTIONS);
                }
                else {
                    ToastUtil.showToastLong(activity.getApplicationContext(), "Field requires API level Q (current min is 24)");
                }
                return false;
            }

            case R.id.test_toggle_DISALLOW_CONTENT_CAPTURE:{
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    DeviceAdminReceiverUtil.toggleUserRestriction(activity.getApplicationContext(), dpm,
                            UserManager.DISALLOW_CONTENT_CAPTURE);
                }
                else {
                    ToastUtil.showToastLong(activity.getApplicationContext(), "Field requires API level Q (current min is 24)");
                }
                return false;
            }

            case R.id.test_toggle_DISALLOW_CONFIG_PRIVATE_DNS:{
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    DeviceAdminReceiverUtil.toggleUserRestriction(activity.getApplicationContext(), dpm,
                            UserManager.DISALLOW_CONFIG_PRIVATE_DNS);
                }
                else {
                    ToastUtil.showToastLong(activity.getApplicationContext(), "Field requires API level Q (current min is 24)");
                }
                return false;
            }

            case R.id.test_toggle_ALLOW_PARENT_PROFILE_APP_LINKING:{
                // Same toggle call as above, with no API level check.
                DeviceAdminReceiverUtil.toggleUserRestriction(activity.getApplicationContext(), dpm,
                        UserManager.ALLOW_PARENT_PROFILE_APP_LINKING);
                return false;
            }

            case R.id.test_toggle_DISALLOW_INSTALL_UNKNOWN_SOURCES:{
                DeviceAdminReceiverUtil.toggleUserRestriction(activity.getApplicationContext(), dpm,
                        UserManager.DISALLOW_INSTALL_UNKNOWN_SOURCES);
                return false;
            }

            case R.id.test_toggle_DISALLOW_INSTALL_UNKNOWN_SOURCES_GLOBALLY:{
                // The global unknown-sources restriction needs API 29; on older devices only a
                // toast is shown.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    DeviceAdminReceiverUtil.toggleUserRestriction(activity.getApplicationContext(), dpm,
                            UserManager.DISALLOW_INSTALL_UNKNOWN_SOURCES_GLOBALLY);
                }
                else {
                    ToastUtil.showToastLong(activity.getApplicationContext(), "Field requires API level Q (current min is 24)");
                }
                return false;
            }

            case R.id.test_toggle_setCrossProfileCallerIdDisabled:{
                // From API 34 on, the branch returns at once without changing the setting.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                    return false;
                }
                else {
                    final String crossProfileCallerIdMessage = "CrossProfileCallerIdDisabled is now set to ";

                    // Reads the current value and sets its negation, then reads it again for the
                    // log, so true becomes false and false becomes true.
                    dpm.setCrossProfileCallerIdDisabled(cn, !dpm.getCrossProfileCallerIdDisabled(cn));

                    Logger.warn(crossProfileCallerIdMessage + dpm.getCrossProfileCallerIdDisabled(cn));
                }

                return false;
            }

            case R.id.test_toggle_setBluetoothContactSharingDisabled:{
                final String computerId = "getBluetoothContactSharingDisabled is now set to ";

                // Same read, negate and read-back pattern as the caller-id toggle above.
                dpm.setBluetoothContactSharingDisabled(cn, !dpm.getBluetoothContactSharingDisabled(cn));

                Logger.warn(computerId + dpm.getBluetoothContactSharingDisabled(cn));
                return false;
            }

            case R.id.reset_databases:
                // Both DAOs come from one new Factory; each deleteAll is wrapped in a Completable
                // and run on io, with results observed on the main thread.
                Factory factory2 = new Factory(activity.getApplicationContext());
                WiFiSuggestionsInstalledDAO wifiConfDao = factory2.getWiFiSuggestionsInstalledDAO();
                Completable.fromAction(() -> wifiConfDao.deleteAll())
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe();

                JobStepConfigurationWrapperDao jobStepDao = factory2.getJobStepConfigurationWrapperDao();
                Completable.fromAction(() -> jobStepDao.deleteAll())
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe();

                // Both toasts are queued right away, before either delete has necessarily
                // finished.
                ToastUtil.showToastLong(activity.getApplicationContext(), "Reset WiFiSuggestionsInstalledDAO");
                ToastUtil.showToastLong(activity.getApplicationContext(), "Reset JobStepConfigurationWrapperDao");
                break;

            default:
                // An unknown id returns false without closing the drawer.
                return false;
        }

        // Reached only by branches that end with break; the drawer is closed on the start side
        // before true is returned.
        if(drawerLayout != null){
            drawerLayout.closeDrawer(GravityCompat.START);
            return true;
        }

        return false;
    }
}
