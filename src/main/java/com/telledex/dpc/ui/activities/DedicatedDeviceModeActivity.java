/*
 * Runs a kiosk screen that pins itself with lock task mode and shows one of three contents: a
 * password-compliance notice, an empty-list layout, or a web view of the allowed apps. Whenever
 * the activity resumes, it may auto-launch the one allowed app that is installed, after an
 * optional delay and subject to a rate limit. A secret tap sequence or key pattern opens a
 * password dialog, and the entered password is checked against a bcrypt hash. When the password is
 * accepted, the activity leaves lock task, schedules a worker for the admin-mode duration and goes
 * to the home screen. Admin flags and the hash must be loaded by readSettingsFromPrefs before the
 * dialog can accept anything.
 */
package com.telledex.dpc.ui.activities;

import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import at.favre.lib.crypto.bcrypt.BCrypt;

import com.telledex.dpc.DeviceAdminReceiver;
import com.telledex.dpc.R;
import com.telledex.dpc.common.DialogUtil;
import com.telledex.dpc.common.FileUtil;
import com.telledex.dpc.common.KeyPatternRecognizer;
import com.telledex.dpc.common.NotificationUtil;
import com.telledex.dpc.common.PreferencesUtil;
import com.telledex.dpc.common.SharedPreferenceCryptoHandler;
import com.telledex.dpc.common.ToastUtil;
import com.telledex.dpc.common.Util;
import com.telledex.dpc.controller.logic.ManageDedicatedDeviceLogic;
import com.telledex.dpc.controller.logic.PasswordDialogLogic;
import com.telledex.dpc.ui.fragments.PasswordDialogFragment;
import com.telledex.dpc.util.DedicatedDeviceHtmlViewUtil;
import com.telledex.dpc.workers.CheckDedicatedDeviceModeWorker;
import com.google.common.io.BaseEncoding;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.tinylog.Logger;

/**
 * Kiosk activity of the dedicated device mode. Shows the allowed apps in an HTML surface (web view)
 * and runs in lock task mode.
 */
public class DedicatedDeviceModeActivity extends FragmentActivity {
    /**
     * Action of the local broadcasts handled by DedicatedDeviceBroadcastReceiver, which is
     * registered in onCreate and unregistered in onDestroy.
     */
    public static final String INTENT_ACTION_RECEIVE_PACKAGE_CHANGES = "com.telledex.dpc.ui.activities.INTENT_ACTION_RECEIVE_PACKAGE_CHANGES";
    /**
     * Boolean extra read in onNewIntent; when true, lock task is stopped, the task is removed and
     * no other extra is processed.
     */
    public static final String INTENT_EXTRA_DISABLE_LOCK_ACTIVITY = "com.telledex.dpc.ui.activities.INTENT_EXTRA_DISABLE_LOCK_ACTIVITY";

    /**
     * Boolean extra that rebuilds the content, either the compliance layout or the web view; it is
     * honoured both in onNewIntent and by the local receiver.
     */
    public static final String INTENT_EXTRA_REFRESH_DEDICATED_DEVICE_VIEW = "com.telledex.dpc.ui.activities.INTENT_EXTRA_REFRESH_DEDICATED_DEVICE_VIEW";
    /**
     * Only read by the receiver, together with the refresh extra; it marks a clean start so the
     * single app launches at once instead of after the admin-mode delay.
     */
    public static final String INTENT_EXTRA_APP_INSTALLED_OR_UPDATED = "com.telledex.dpc.ui.activities.INTENT_EXTRA_APP_INSTALLED_OR_UPDATED";
    /**
     * Boolean extra in onNewIntent that reloads the admin flags and password hash from
     * preferences.
     */
    public static final String INTENT_EXTRA_READ_SETTINGS_FROM_PREFS = "com.telledex.dpc.ui.activities.INTENT_EXTRA_READ_SETTINGS_FROM_PREFS";

    // how often somebody has to tap the bottom left corner in order to open the password dialog
    private static final int DEFAULT_NUMBER_BACK_KEY_TAPS = 7;
    /**
     * Multiplied by 1000 in scheduleStartSingleApp, giving a 20000 ms delay when the start is not
     * clean and admin mode is on.
     */
    private static final int SINGLE_APP_START_DELAY_FROM_START_SECONDS = 20;

    // limits the number of single app starts within a given time frame
    private static final long SINGLE_APP_START_MAX_TIME_MILLISECONDS = 5000;
    /**
     * Per window, the call that opens the window plus 10 counted calls are allowed, so the 12th
     * call inside the same 5000 ms is refused.
     */
    private static final int SINGLE_APP_START_MAX_COUNTS = 10;


    // shared handler for delayed tasks
    private static Handler handler;

    // admin mode can be entered via a secret tap sequence or key pattern
    private boolean isAdminModeEnabled;
    /**
     * When true, secret taps with the first finger count and the key pattern is ignored in
     * onKeyDown; a second finger's POINTER_DOWN counts in either mode while admin mode is on.
     */
    private boolean isTapModeEnabled;
    /**
     * Bcrypt hash string decoded in readSettingsFromPrefs; while it is null,
     * isPasswordMatchingHash rejects every password.
     */
    private String adminModeHashedPassword = null;
    /**
     * Consecutive bottom-left taps; reset by a tap elsewhere, on reaching the threshold, and in
     * onResume.
     */
    private int tapCount = 0;
    private PreferencesUtil prefsUtil;
    private PackageManager mPackageManager;
    private KeyPatternRecognizer patternRecognizer;
    /**
     * Assigned only by setWebView when a web view is built; back-key handling and
     * startAppIfSingleAppMode read its history.
     */
    private WebView wv;
    private DedicatedDeviceBroadcastReceiver dedicatedDeviceBroadcastReceiver;
    /**
     * Set true by onClickConfirmPassword just before dismissing, so the dismiss callback does not
     * launch the single app; each new dialog request resets it to false.
     */
    private boolean skipSingleAppStartOnDialogDismiss;
    /**
     * Captured when the dialog is requested and read only after a correct password, to open the
     * write-settings screen.
     */
    private boolean showSystemSettingsInAdminMode;
    private int singleAppStartedCounter;
    /**
     * Start of the current rate-limit window; at 0 the first check always opens a new window.
     */
    private long singleAppStartedTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView adds content.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dedicated_mode_view);

        // Only the first instance creates the handler; later instances reuse it.
        if (handler == null) {
            handler = new Handler();
        }
        patternRecognizer = new KeyPatternRecognizer();

        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);

        dedicatedDeviceBroadcastReceiver = new DedicatedDeviceBroadcastReceiver();
        // Listens only for this app's local broadcasts of package changes for the activity's whole
        // lifetime.
        LocalBroadcastManager.getInstance(this).registerReceiver(dedicatedDeviceBroadcastReceiver,
                new IntentFilter(INTENT_ACTION_RECEIVE_PACKAGE_CHANGES));

        // draw the layout behind a transparent status bar with dark status bar icons
        View decorView = getWindow().getDecorView();
        // The layout extends under the status bar, which is why ReplaceContendAndRedraw pads
        // layouts that are not web views.
        decorView.setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);

        getWindow().setStatusBarColor(Color.TRANSPARENT);

        prefsUtil = new PreferencesUtil(this);
        mPackageManager = getPackageManager();

        // Loads the admin flags and hash before the view gets its touch listener, so secret taps
        // and key patterns can act on them.
        readSettingsFromPrefs();

        // The same compliance-or-web-view choice is repeated in onNewIntent and in the receiver.
        if (prefsUtil.getBoolean("PW_NOT_COMPLIANT")) {
            setPasswordComplianceView();
        } else {
            setWebView();
        }

        KeyguardManager myKM = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);

        // when the device is locked, request to dismiss the keyguard
        if (myKM != null && myKM.isKeyguardLocked() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            myKM.requestDismissKeyguard(this, new MyKeyguardDismissCallback());
        }

        // display background location permission explanation once
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // The flag is saved only from the dialog's OK handler, so the explanation keeps
            // appearing on each create until it is confirmed.
            if (!new PreferencesUtil(this).getBoolean("BACKGROUND_LOCATION_NOTIFICATION_CLICKED")) {
                // Uses a fresh Handler rather than the shared one, so onPause's callback removal
                // does not cancel this 3 second delayed dialog.
                new Handler().postDelayed(() ->
                        DialogUtil.showMessageOK(this,
                                R.string.background_location_notification_header,
                                R.string.background_location_notification_text_dedicated,
                                (dialog, which) -> new PreferencesUtil(this).saveBoolean("BACKGROUND_LOCATION_NOTIFICATION_CLICKED", true),
                                false),
                        3000);
            }
        }
    }

    /**
     * Detects secret tap on screen to show password notification dialog
     *
     * @param v the view that receives the touch event
     * @param e the with user action detailed event information
     * @return always false, so the event is not consumed
     */
    private boolean onTouchTapDetectionListener(View v, MotionEvent e) {
        // By operator precedence this reads: admin mode on AND (tap mode with first-finger DOWN OR
        // any extra-finger POINTER_DOWN).
        if (isAdminModeEnabled && ((isTapModeEnabled && e.getActionMasked() == MotionEvent.ACTION_DOWN) || e.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN)) {
            DisplayMetrics displayMetrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            int height = displayMetrics.heightPixels;
            int width = displayMetrics.widthPixels;

            // tap in bottom left corner
            if (e.getRawX() < (width * 0.2) && e.getRawY() > (height * 0.8)) {
                tapCount++;

                // check end condition
                if (tapCount >= DEFAULT_NUMBER_BACK_KEY_TAPS) {
                    tapCount = 0;
                    showPasswordDialogFragment(false);
                }
            } else {
                // reset counter
                tapCount = 0;
            }
        }
        // return false to get the events also to the webview
        return false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate so the receiver does not outlive the activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(dedicatedDeviceBroadcastReceiver);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cancels a pending delayed single-app start so it cannot fire while the activity is not
        // in the foreground.
        stopQueuedHandlerCallbacks();
    }

    private void stopQueuedHandlerCallbacks() {
        // A null token removes every callback and message on the shared handler, whichever
        // instance posted it.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    protected void onResume() {
        super.onResume();

        Logger.debug("onResume");

        // Reloaded on every resume so a changed key combination preference takes effect without
        // recreating the activity.
        patternRecognizer.loadPattern(prefsUtil.get("DEDICATED_DEVICE_MODE_KEY_COMBINATION"));

        keepScreenOnOrOff();

        // Pinning happens before the single-app start is scheduled, so the kiosk is locked even if
        // an app launches right away.
        startLockTaskIfNotYetLocked();

        scheduleStartSingleApp();
        tapCount = 0;
    }

    private void scheduleStartSingleApp() {
        // delay the start if it is not a clean start and admin mode is enabled
        int startDelay = 0;
        // The clean-start flag is set true after a correct password and after an install or
        // update, and cleared after a successful launch. For example, with admin mode on and the
        // flag false, the launch waits 20000 ms, leaving time for the secret taps.
        if (!prefsUtil.getBoolean("DEDICATED_DEVICE_MODE_CLEAN_START_BOOLEAN") && isAdminModeEnabled) {
            startDelay = 1000 * SINGLE_APP_START_DELAY_FROM_START_SECONDS;
        }

        Logger.debug("delay single app start for: " + startDelay + " sek (or skip, if more than one app is executable)");

        // starts are skipped once there are too many of them in a short time frame
        if (singleAppStartAllowed()) {
            handler.postDelayed(this::startAppIfSingleAppMode, startDelay);
        }
    }

    private void startLockTaskIfNotYetLocked() {
        DevicePolicyManager dpm = (DevicePolicyManager) getSystemService(DEVICE_POLICY_SERVICE);
        // True only when this package is in the device owner's lock task allowlist; otherwise
        // startLockTask would not pin the screen.
        boolean lockTaskEnabled = dpm.isLockTaskPermitted(getPackageName());
        Logger.debug("isLockTaskPermitted: " + lockTaskEnabled);
        if (lockTaskEnabled) {
            ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
            if (am != null) {
                int lockTaskModeState = am.getLockTaskModeState();
                // startLockTask is skipped when any lock task state is already active, so repeated
                // resumes don't call it again; failures are only logged.
                if (lockTaskModeState == ActivityManager.LOCK_TASK_MODE_NONE) {
                    try {
                        Logger.info("Starting lock task...");
                        startLockTask();
                    } catch (Exception e) {
                        Logger.error("Error during startLockTask(): " + e.getMessage());
                    }
                }
            }
        }
    }

    /**
     * check if the single app was already started too often in too short time.
     *
     * @return false if the app was already started too often
     */
    private boolean singleAppStartAllowed() {
        // Trace from time 0: the first call opens a window and returns true with the counter at 0.
        // The next ten calls within 5000 ms raise the counter to 10 and return true. The following
        // call sees 10 and returns false. The window is fixed at its opening moment, not sliding.
        if (System.currentTimeMillis() - singleAppStartedTime > SINGLE_APP_START_MAX_TIME_MILLISECONDS) {
            singleAppStartedTime = System.currentTimeMillis();
            singleAppStartedCounter = 0;
        } else {
            if (singleAppStartedCounter >= SINGLE_APP_START_MAX_COUNTS) {
                // allow 10 app starts in 5 sek
                Logger.error("Skipping start of app in single mode.\nApp was restarted too often in a short time. ({} times in {}ms)", SINGLE_APP_START_MAX_COUNTS, System.currentTimeMillis() - singleAppStartedTime);
                return false;
            } else {
                Logger.debug("Incrementing single app started counter. (Used in the event that multiple failed app starts occurred in a short time.) Current value:" + singleAppStartedCounter);
                singleAppStartedCounter++;
            }
        }
        return true;
    }

    /**
     * Counts installed packages from the allowlist. Returns false as soon as two are found;
     * otherwise it returns true with the last installed name, which stays an empty string when
     * none is installed.
     */
    private IsOnlySingleAppInstalledResult isOnlyOneAppInstalled(ArrayList<String> allowedPackages) {
        int amountApps = 0;
        String installedPackageName = "";
        for (String allowedPackage : allowedPackages) {
            try {

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    // API 33 uses the ApplicationInfoFlags overload and older levels the int-flag
                    // overload; either throws NameNotFoundException for a package that is not
                    // installed.
                    getPackageManager().getApplicationInfo(allowedPackage, PackageManager.ApplicationInfoFlags.of(0));
                } else {
                    getPackageManager().getApplicationInfo(allowedPackage, 0);
                }
                amountApps++;
                installedPackageName = allowedPackage;

            } catch (PackageManager.NameNotFoundException e) {
                // package is not installed
            }
            // Stops checking further packages once a second installed one rules out single-app
            // mode.
            if (amountApps >= 2) {
                // abort early if we already found two installed apps
                return new IsOnlySingleAppInstalledResult(false, null);
            }
        }
        return new IsOnlySingleAppInstalledResult(true, installedPackageName);
    }

    /**
     * if there is only one package allowed (or only one of them installed), it will be started here.
     */
    public void startAppIfSingleAppMode() {
        // History in the web view means a child page is open, so the user is left there.
        if (wv != null && wv.canGoBack()) {
            Logger.info("Skipping start of app in single mode because child page is open");
        } else {
            ArrayList<String> allowedPackages = new ArrayList<>(prefsUtil.getStringSetDontModify("DEDICATED_DEVICE_MODE_APPS"));

            // With exactly one allowlist entry, installation is not checked here; a missing launch
            // intent in launchIntentSingleAppInstalled covers that case.
            if (allowedPackages.size() == 1) {
                String targetPackage = allowedPackages.get(0);

                Logger.info("Starting app in single mode because whitelist contains only one entry");
                launchIntentSingleAppInstalled(targetPackage);

            } else if (allowedPackages.size() > 1) {
                IsOnlySingleAppInstalledResult result = isOnlyOneAppInstalled(allowedPackages);
                if (result.isOnlyOneAppInstalled) {
                    Logger.info("Starting app in single mode because only one app of whitelist is installed");
                    launchIntentSingleAppInstalled(result.packageName);
                }
            }
        }
    }

    private void launchIntentSingleAppInstalled(String packageName) {

        if (packageName != null) {
            try {
                Intent intent = getPackageManager().getLaunchIntentForPackage(packageName);
                // getLaunchIntentForPackage returns null when the package has no launchable
                // activity, in which case nothing is started and the flag is kept.
                if (intent != null && intent.getComponent() != null) {
                    startActivity(intent);
                    // clear clean start flag after the first app start
                    prefsUtil.saveBoolean("DEDICATED_DEVICE_MODE_CLEAN_START_BOOLEAN", false);
                }
            } catch (Exception e) {
                Logger.error(e, "Error during start of app " + packageName);
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        Logger.info("DedicatedDeviceModeActivity: on new intent.");
        // Stops lock task before finishing, and the early return skips the refresh and settings
        // extras.
        if (intent.getBooleanExtra(INTENT_EXTRA_DISABLE_LOCK_ACTIVITY, false)) {
            Logger.error("INTENT_EXTRA_DISABLE_LOCK_ACTIVITY");
            stopLockTaskActivity();
            finishAndRemoveTask();
            return;
        }

        if (intent.getBooleanExtra(INTENT_EXTRA_REFRESH_DEDICATED_DEVICE_VIEW, false)) {
            if (prefsUtil.getBoolean("PW_NOT_COMPLIANT")) {
                setPasswordComplianceView();
            } else {
                setWebView();
            }
        }

        // Processed after any refresh, so the view is rebuilt with the previously loaded admin
        // flags.
        if (intent.getBooleanExtra(INTENT_EXTRA_READ_SETTINGS_FROM_PREFS, false)) {
            readSettingsFromPrefs();
        }
    }

    /**
     * Replace Content and redraw it
     *
     * @param view the view to replace
     */
    private void ReplaceContendAndRedraw(View view) {
        // Every new content gets the tap listener, so secret taps work on the web view and on the
        // static layouts alike.
        LinearLayout container = findViewById(R.id.dedicatedAppListContainer);

        // add padding on top to have space for status bar
        if (!(view instanceof WebView)) {
            // Pads the container by the status bar height, since the layout is drawn under the
            // transparent status bar; web views are left unpadded.
            container.setPadding(0, Util.getStatusBarHeightInPx(this, prefsUtil), 0, 0);
        }

        if (view != null) {
            view.setOnTouchListener(this::onTouchTapDetectionListener);
        }

        if (container != null) {
            // The old content is removed first, so the container always holds exactly one child.
            container.removeAllViews();
            container.addView(view);
            container.invalidate();
        }
    }

    /**
     * Set the webview, so the html interface is shown
     */
    public void setWebView() {
        // A copy of the stored set; empty with no custom template file shows the empty layout,
        // while a template lets the web view appear even with no apps.
        ArrayList<String> appsToDisplay = new ArrayList<>(prefsUtil.getStringSetDontModify("DEDICATED_DEVICE_MODE_APPS"));
        FileUtil fileUtil = new FileUtil(getApplicationContext());
        if (appsToDisplay.size() == 0 && !fileUtil.fileExists("DEDICATED_DEVICE_MODE_CUSTOMTEMPLATE.html")) {
            LinearLayout container = findViewById(R.id.dedicatedAppListContainer);
            LayoutInflater li = getLayoutInflater();
            ReplaceContendAndRedraw(li.inflate(R.layout.list_empty_view, container, false));
        } else {
            DedicatedDeviceHtmlViewUtil dedicatedLock = new DedicatedDeviceHtmlViewUtil(this);

            wv = dedicatedLock.getWebView(this, appsToDisplay, mPackageManager);
            // A null web view from DedicatedDeviceHtmlViewUtil falls back to the not-installed
            // layout, and wv keeps the null.
            if (wv == null) {
                LinearLayout container = findViewById(R.id.dedicatedAppListContainer);
                LayoutInflater li = getLayoutInflater();
                ReplaceContendAndRedraw(li.inflate(R.layout.list_empty_view_not_installed, container, false));
            } else {
                ReplaceContendAndRedraw(wv);
            }
        }
    }

    /**
     * sets the static view that is shown in case the password policy is not met.
     */
    public void setPasswordComplianceView() {
        LinearLayout container = findViewById(R.id.dedicatedAppListContainer);
        LayoutInflater li = getLayoutInflater();
        ReplaceContendAndRedraw(li.inflate(R.layout.password_compliance, container, false));
    }

    /**
     * stop kiosk mode (lock task).
     */
    public void stopLockTaskActivity() {
        Logger.info("Stopping Lock Task Activity ");
        try {
            // Exceptions are swallowed so this can be called whether or not the task is pinned.
            stopLockTask();
        } catch (Exception e) {
            // ignored
        }
    }

    /**
     * starts the HOME intent
     */
    public void startHomeActivity() {
        Intent startMain = new Intent(Intent.ACTION_MAIN);
        startMain.addCategory(Intent.CATEGORY_HOME);
        startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Brings up the launcher after admin mode is entered.
        startActivity(startMain);
    }


    private void openSystemSettingsPermission() {
        Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
        // Opens the write-system-settings permission screen for this package.
        settingsIntent.setData(Uri.parse("package:" + getPackageName()));
        startActivity(settingsIntent);
    }

    public void showPasswordDialogFragment(boolean showSystemSettingsOnAccessGranted) {
        showSystemSettingsInAdminMode = showSystemSettingsOnAccessGranted;
        skipSingleAppStartOnDialogDismiss = false;
        // While the retry timer from a wrong password runs, only the wrong-password dialog with
        // the remaining seconds is shown.
        if (PasswordDialogLogic.getPasswordInputAllowed()) {
            // Cancels a pending delayed single-app start so no app is launched over the dialog.
            stopQueuedHandlerCallbacks();
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction transaction = fm.beginTransaction();
            // Create and show the dialog.
            int adminModeDuration = prefsUtil.getInt("DEDICATED_DEVICE_MODE_ADMIN_MODE_DURATION");
            // The admin-mode duration is used both to pick the plural form and as the format
            // argument of the message.
            PasswordDialogFragment passwordDialog = PasswordDialogFragment.newInstance(getApplicationContext().getResources()
                    .getQuantityString(R.plurals.MessageCode_HowToGoBackToDedicatedDeviceMode,
                            adminModeDuration, adminModeDuration), this);
            passwordDialog.show(transaction, PasswordDialogFragment.class.getName());
        } else {
            showWrongPasswordEnteredDialog();
        }
    }

    public void onClickCancelPasswordDialogFragment(View v) {
        dismissPasswordDialogFragment();
    }

    public void onClickConfirmPassword(View v) {
        // Stays null if the field cannot be read, which the check below treats as a wrong
        // password.
        String enteredPassword = null;
        try {
            View rootView = v.getRootView();
            if (rootView != null) {
                EditText secondPassword = rootView.findViewById(R.id.dd_mode_pin_dialog_EditText);
                enteredPassword = secondPassword.getText().toString();
            }
        } catch (Exception e) {
            Logger.debug(e, "Error during parsing of entered PIN or password.");
        }

        // Set before dismissing because the dismiss callback would otherwise launch the single
        // app, on success and failure alike.
        skipSingleAppStartOnDialogDismiss = true;
        dismissPasswordDialogFragment();
        if (enteredPassword != null && isPasswordMatchingHash(enteredPassword)) {
            Logger.info("Password accepted, going into admin mode...");
            // Order on success: reset the retry timer, schedule the worker for the admin duration
            // in minutes (0 if unset), and mark a clean start so the return to kiosk launches at
            // once. Then leave lock task, post the notification and optionally open the settings
            // screen.
            PasswordDialogLogic.resetTimerSeconds();
            CheckDedicatedDeviceModeWorker.scheduleUniqueWork(getApplicationContext(),
                    prefsUtil.getInt("DEDICATED_DEVICE_MODE_ADMIN_MODE_DURATION", 0), TimeUnit.MINUTES);
            prefsUtil.saveBoolean("DEDICATED_DEVICE_MODE_CLEAN_START_BOOLEAN", true);
            goIntoAdminMode();
            NotificationUtil.showDedicatedDeviceAdminModeNotification(getApplicationContext());
            if (showSystemSettingsInAdminMode) {
                    openSystemSettingsPermission();
            }
        } else {
            // The retry timer is set first so the dialog shows the new remaining seconds.
            PasswordDialogLogic.setTimerForPasswordRetry();
            showWrongPasswordEnteredDialog();
        }
    }

    /**
     * callbackfunction that gets called when the password dialog fragment gets dismissed
     */
    public void onDismissPasswordDialogFragment() {
        // Lets a dialog closed with cancel resume the auto-launch that showPasswordDialogFragment
        // cancelled.
        if (!skipSingleAppStartOnDialogDismiss) {
            startAppIfSingleAppMode();
        }
    }

    private void dismissPasswordDialogFragment() {
        FragmentManager manager = getSupportFragmentManager();
        Fragment frag = manager.findFragmentByTag(PasswordDialogFragment.class.getName());
        // dismiss commits a fragment transaction, which throws once the state has been saved, so
        // the dialog is left alone in that case.
        if (frag != null && frag instanceof PasswordDialogFragment && !frag.isStateSaved()) {
            PasswordDialogFragment dialogFrag = (PasswordDialogFragment) frag;
            dialogFrag.dismiss();
        }
    }

    private void showWrongPasswordEnteredDialog() {
        // The remaining seconds serve both as the plural quantity and as the format argument.
        DialogUtil.showMessageOK(this,
                getApplicationContext().getString(R.string.dedicated_device_mode_wrong_password_title),
                getApplicationContext().getResources()
                        .getQuantityString(R.plurals.kiosk_wrong_password_text,
                                PasswordDialogLogic.getTimerSecondsLeft(), PasswordDialogLogic.getTimerSecondsLeft()), null);
    }

    private boolean isPasswordMatchingHash(final String enteredPassword) {
        if (adminModeHashedPassword == null) {
            return false;
        } else {
            // Bcrypt verification takes the salt and cost from the stored hash string itself.
            BCrypt.Result result = BCrypt.verifyer().verify(enteredPassword.toCharArray(), adminModeHashedPassword);
            return result.verified;
        }
    }

    /**
     * read the admin mode settings and the password hash from the shared settings
     */
    private void readSettingsFromPrefs() {
        // Both flags are reread on every call, but the hash is only loaded while admin mode is
        // enabled.
        isAdminModeEnabled = prefsUtil.getBoolean("DEDICATED_DEVICE_MODE_ENABLE_ADMIN_MODE");
        isTapModeEnabled = prefsUtil.getBoolean("DEDICATED_DEVICE_MODE_ENABLE_TAP_MODE");

        if (isAdminModeEnabled) {
            SharedPreferenceCryptoHandler cryptoHandler = new SharedPreferenceCryptoHandler(getApplicationContext());
            String decryptedAdminSettings;
            try {
                // The stored value decrypts to JSON whose AdminPasswordHashBcrypt field holds the
                // bcrypt string in Base64, decoded here to UTF-8 text.
                decryptedAdminSettings = cryptoHandler.getEncryptedSharedPref("DEDICATED_DEVICE_MODE_HASHED_PW_ENCRYPTED");
                JSONObject json = new JSONObject(decryptedAdminSettings);
                adminModeHashedPassword = new String(BaseEncoding.base64().decode(json.getString("AdminPasswordHashBcrypt")), StandardCharsets.UTF_8);
            } catch (Exception e) {
                // On any failure the hash keeps its earlier value, null on first load, so
                // passwords keep being rejected.
                ToastUtil.showToastLong(this, "Error while loading password hash: " + e.getMessage());
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Every key code, the back key included, is fed to the pattern recognizer before back
        // handling; a completed pattern opens the dialog.
        if (isAdminModeEnabled && !isTapModeEnabled && patternRecognizer.nextAction(keyCode)) {
            showPasswordDialogFragment(false);
        }
        // web view back navigation via hardware button
        if (KeyEvent.KEYCODE_BACK == keyCode) {
            if (wv != null && wv.canGoBack()) {
                wv.goBack();
                // Returning toward the top page allows the single app to be auto-launched again.
                scheduleStartSingleApp();
            } else if (wv != null && !wv.canGoBack()) {
                // On the top page back reloads the web view instead.
                wv.reload();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * keeps the screen on while the activity is shown, if this is set in the preferences
     */
    private void keepScreenOnOrOff() {
        // Applied on each resume so a changed preference takes effect without recreating the
        // activity.
        if (prefsUtil.getBoolean("DEDICATED_DEVICE_MODE_LOCKTASK_KEEP_SCREEN_ON")) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    /**
     * used to enter the admin mode so the user can do several system settings
     */
    private void goIntoAdminMode() {
        Logger.info("Preparing admin mode");
        // Lock task is stopped first so that the home screen started at the end can be reached.
        stopLockTaskActivity();
        new ManageDedicatedDeviceLogic(this)
                .disableDedicatedDeviceModeSettings();
        DeviceAdminReceiver.suspendOrHideAllApps(this);
        startHomeActivity();
    }

    /**
     * Local broadcast receiver to get notified about package changes
     */
    private class DedicatedDeviceBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Only broadcasts with the refresh extra change anything; a password-compliance
            // problem wins over rebuilding the web view.
            boolean refreshExtra = intent.getBooleanExtra(INTENT_EXTRA_REFRESH_DEDICATED_DEVICE_VIEW, false);
            boolean isInstalledOrUpdated = intent.getBooleanExtra(INTENT_EXTRA_APP_INSTALLED_OR_UPDATED, false);
            boolean isPasswordNotCompliant = prefsUtil.getBoolean("PW_NOT_COMPLIANT");
            if (refreshExtra) {
                if (isPasswordNotCompliant) {
                    setPasswordComplianceView();
                } else {
                    setWebView();
                    if (isInstalledOrUpdated) {
                        // After an install or update, the clean-start flag removes the admin-mode
                        // delay for this launch attempt.
                        prefsUtil.saveBoolean("DEDICATED_DEVICE_MODE_CLEAN_START_BOOLEAN", true);
                        startAppIfSingleAppMode();
                    }
                }
            }
        }
    }

    /**
     * Only logs the keyguard dismissal outcome; it takes no further action.
     */
    private class MyKeyguardDismissCallback extends KeyguardManager.KeyguardDismissCallback {

        @Override
        public void onDismissError() {
            Logger.warn("KeyguardDismissCallback: onDismissError");
            super.onDismissError();
        }

        @Override
        public void onDismissSucceeded() {
            Logger.debug("KeyguardDismissCallback: onDismissSucceeded");
            super.onDismissSucceeded();
        }

        @Override
        public void onDismissCancelled() {
            Logger.debug("KeyguardDismissCallback: onDismissCancelled");
            super.onDismissCancelled();
        }
    }

    /**
     * Return value of isOnlyOneAppInstalled; packageName is null when two apps were found and
     * empty when none was.
     */
    private static class IsOnlySingleAppInstalledResult {
        final boolean isOnlyOneAppInstalled;
        final String packageName;

        private IsOnlySingleAppInstalledResult(boolean isOnlyOneApp, String foundPkg) {
            this.isOnlyOneAppInstalled = isOnlyOneApp;
            this.packageName = foundPkg;
        }
    }
}
