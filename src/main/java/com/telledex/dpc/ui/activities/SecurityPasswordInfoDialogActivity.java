/*
 * Shows a dialog-style screen that explains the password rules set by device policy and lets the
 * user open the system password change screen. onCreate reads the device-or-profile flag and a
 * title from the intent, sets an intro text for device or profile, and builds the rules text
 * through getPasswordMessage. That method switches to the parent profile's policy when a profile
 * owner asks about the device, then chooses the complexity-based builder on SDK 31 and later or
 * the quality-based builder below it. The OK button launches the intent from
 * DeviceAdminReceiver.getPasswordChangeIntent in a new task.
 */
package com.telledex.dpc.ui.activities;

import android.annotation.SuppressLint;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.widget.TextView;

import androidx.activity.ComponentActivity;

import com.telledex.dpc.DeviceAdminReceiver;
import com.telledex.dpc.R;
import com.telledex.dpc.common.BuildVersionUtil;
import com.telledex.dpc.common.Util;
import com.telledex.dpc.controller.constants.DeviceOrProfile;

import org.tinylog.Logger;

public class SecurityPasswordInfoDialogActivity extends ComponentActivity {
    private static final String ENROLLMENT_MODE = "ENROLLMENT_MODE";


    /**
     * Creates a message to describe the password and its conditions according to {@link DevicePolicyManager}.
     * Supports SDK < 31
     *
     * @param context active context
     * @return string with message describing the password
     */
    @SuppressLint("StringFormatMatches")
    private String buildPasswordRequirementsMessage(Context context, DevicePolicyManager dpm) {
        // All policy values below are read for this app's admin component.
        ComponentName deviceAdmin = new ComponentName(context, DeviceAdminReceiver.class);

        String quality = "";
        int passwordQuality = dpm.getPasswordQuality(deviceAdmin);
        int minLength = dpm.getPasswordMinimumLength(deviceAdmin);
        int minLetters = 0;
        int minLowerCase = 0;
        int minNonLetter = 0;
        int minUpperCase = 0;
        int minSymbols = 0;
        int minNumeric = 0;

        // The quality implies default minimums, e.g. ALPHANUMERIC sets one letter and one digit.
        // For any value not listed, the quality text stays empty and no minimum is implied, though
        // the length line can still appear.
        switch (passwordQuality) {
            case DevicePolicyManager.PASSWORD_QUALITY_UNSPECIFIED:
                quality = context.getResources().getString(R.string.pw_quality_unspecified);
                break;
            case DevicePolicyManager.PASSWORD_QUALITY_SOMETHING:
                quality = context.getResources().getString(R.string.pw_quality_something);
                break;
            case DevicePolicyManager.PASSWORD_QUALITY_NUMERIC:
                quality = context.getResources().getString(R.string.pw_quality_numeric);
                minNumeric = 1;
                break;
            case DevicePolicyManager.PASSWORD_QUALITY_ALPHABETIC:
                quality = context.getResources().getString(R.string.pw_quality_alphabetic);
                minLetters = 1;
                break;
            case DevicePolicyManager.PASSWORD_QUALITY_ALPHANUMERIC:
                quality = context.getResources().getString(R.string.pw_quality_alphanumeric);
                minLetters = 1;
                minNumeric = 1;
                break;
            case DevicePolicyManager.PASSWORD_QUALITY_COMPLEX:
                quality = context.getResources().getString(R.string.pw_quality_complex);
                minLowerCase = 1;
                minUpperCase = 1;
                minNumeric = 1;
                minSymbols = 1;
                break;
            default:
                break;
        }

        String passwordRequirementsMessage = "";

        // The length line gets a double line break, so it stands apart from the per-character
        // lines that follow.
        if (minLength > 0) {
            String requiredLength = String.format(context.getResources().getString(R.string.pw_info_length), minLength);
            passwordRequirementsMessage += "\n\n" + requiredLength;
        }

        // Only for COMPLEX are the defaults above replaced by the admin's actual minimums, which
        // may be 0 and then drop the matching line.
        if (passwordQuality == DevicePolicyManager.PASSWORD_QUALITY_COMPLEX) {
            // PASSWORD_QUALITY_COMPLEX allows more complex specifications.
            minLetters = dpm.getPasswordMinimumLetters(deviceAdmin);
            minLowerCase = dpm.getPasswordMinimumLowerCase(deviceAdmin);
            minNonLetter = dpm.getPasswordMinimumNonLetter(deviceAdmin);
            minNumeric = dpm.getPasswordMinimumNumeric(deviceAdmin);
            minSymbols = dpm.getPasswordMinimumSymbols(deviceAdmin);
            minUpperCase = dpm.getPasswordMinimumUpperCase(deviceAdmin);
        }

        if (minLetters > 0) {
            String requiredLetters = String.format(context.getResources().getString(R.string.pw_info_letters), minLetters);
            passwordRequirementsMessage += "\n" + requiredLetters;
        }

        if (minLowerCase > 0) {
            String requiredSmall = String.format(context.getResources().getString(R.string.pw_info_smallLetters), minLowerCase);
            passwordRequirementsMessage += "\n" + requiredSmall;
        }

        if (minUpperCase > 0) {
            String requiredCapital = String.format(context.getResources().getString(R.string.pw_info_capitalLetters), minUpperCase);
            passwordRequirementsMessage += "\n" + requiredCapital;
        }

        if (minNonLetter > 0) {
            String requiredNonLetters = String.format(context.getResources().getString(R.string.pw_info_nonLetters), minNonLetter);
            passwordRequirementsMessage += "\n" + requiredNonLetters;
        }

        if (minNumeric > 0) {
            String requiredCiphers = String.format(context.getResources().getString(R.string.pw_info_ciphers), minNumeric);
            passwordRequirementsMessage += "\n" + requiredCiphers;
        }

        if (minSymbols > 0) {
            String requiredSymbols = String.format(context.getResources().getString(R.string.pw_info_symbols), minSymbols);
            passwordRequirementsMessage += "\n" + requiredSymbols;
        }

        // Layout: the quality line first, then the "all conditions" header and the collected
        // lines, if any. For example, ALPHANUMERIC with minimum length 6 lists length 6, letters 1
        // and digits 1.
        String passwordQualityMessage = "\n" + String.format(context.getResources().getString(R.string.pw_info_quality), quality);

        // List the individual conditions below the quality.
        if (!passwordRequirementsMessage.isEmpty()) {
            passwordQualityMessage += "\n\n\n";
            passwordQualityMessage += getResources().getText(R.string.pw_dialogString_conditions_all) + "\n";
            passwordQualityMessage += passwordRequirementsMessage;
        }

        long validityPeriod = dpm.getPasswordExpirationTimeout(deviceAdmin);
        if (validityPeriod > 0) {
            // Conversion from milliseconds to day.
            long days = validityPeriod / 24 / 60 / 60 / 1000;
            passwordQualityMessage = passwordQualityMessage + "\n\n\n" +
                    String.format(context.getResources().getString(R.string.pw_info_validity), days);
        }
        return passwordQualityMessage;
    }


    /**
     * Creates a message to describe the password and its conditions according to {@link DevicePolicyManager}.
     * Supports SDK >= 31
     */
    @SuppressLint({"StringFormatMatches", "NewApi"})
    private String buildPasswordRequirementsMessageAndroid12(Context context, DevicePolicyManager dpm) {
        ComponentName deviceAdmin = new ComponentName(context, DeviceAdminReceiver.class);

        // The message always starts with the complexity label, and the switch appends the level
        // name and its condition text.
        String passwordRequirementsMessage = "\n" + context.getResources().getString(R.string.pw_info_complexity);

        // The required complexity is read from the policy instance passed in, which may be the
        // parent-profile instance chosen in getPasswordMessage.
        int passwordComplexity = dpm.getRequiredPasswordComplexity();
        // A value with no matching case leaves only the label, plus the expiry line if one is set.
        switch (passwordComplexity) {
            case DevicePolicyManager.PASSWORD_COMPLEXITY_NONE:
                passwordRequirementsMessage = passwordRequirementsMessage + " " +
                        context.getResources().getString(R.string.pw_complexity_none) + "\n\n\n";
                passwordRequirementsMessage = passwordRequirementsMessage + context.getResources().getText(R.string.pw_complexity_none_conditions);
                break;
            case DevicePolicyManager.PASSWORD_COMPLEXITY_LOW:
                passwordRequirementsMessage = passwordRequirementsMessage + " " +
                        context.getResources().getString(R.string.pw_complexity_low) + "\n\n\n";
                passwordRequirementsMessage = passwordRequirementsMessage + context.getResources().getText(R.string.pw_dialogString_conditions_one_of) + "\n\n";
                passwordRequirementsMessage = passwordRequirementsMessage + context.getResources().getText(R.string.pw_complexity_low_conditions);
                break;
            case DevicePolicyManager.PASSWORD_COMPLEXITY_MEDIUM:
                passwordRequirementsMessage = passwordRequirementsMessage + " " +
                        context.getResources().getString(R.string.pw_complexity_medium) + "\n\n\n";
                passwordRequirementsMessage = passwordRequirementsMessage + context.getResources().getText(R.string.pw_dialogString_conditions_one_of) + "\n\n";
                passwordRequirementsMessage = passwordRequirementsMessage + context.getResources().getText(R.string.pw_complexity_medium_conditions);
                break;
            case DevicePolicyManager.PASSWORD_COMPLEXITY_HIGH:
                passwordRequirementsMessage = passwordRequirementsMessage + " " +
                        context.getResources().getString(R.string.pw_complexity_high) + "\n\n\n";
                passwordRequirementsMessage = passwordRequirementsMessage + context.getResources().getText(R.string.pw_dialogString_conditions_one_of) + "\n\n";
                passwordRequirementsMessage = passwordRequirementsMessage + context.getResources().getText(R.string.pw_complexity_high_conditions);
                break;

        }

        long validityPeriod = dpm.getPasswordExpirationTimeout(deviceAdmin);
        if (validityPeriod > 0) {
            // Conversion from milliseconds to day.
            long days = validityPeriod / 24 / 60 / 60 / 1000;
            // The same day conversion as in the pre-31 builder, appended after three line breaks.
            passwordRequirementsMessage = passwordRequirementsMessage + "\n\n\n" +
                    String.format(context.getResources().getString(R.string.pw_info_validity), days);
        }
        return passwordRequirementsMessage;
    }

    /**
     * Reads from the intent whether the password concerns the device or the profile.
     */
    private DeviceOrProfile getDeviceOrProfileFromIntent() {
        DeviceOrProfile deviceOrProfile;

        // A missing extra makes valueOf throw NullPointerException and an unknown name throws
        // IllegalArgumentException; both end as UNDEFINED, which later gets the device text and no
        // parent-profile switch.
        try {
            Intent intent = getIntent();
            String extra = intent.getStringExtra("INTENT_EXTRA_DEVICE_OR_PROFILE");
            deviceOrProfile = DeviceOrProfile.valueOf(extra);
        } catch (Exception e) {
            deviceOrProfile = DeviceOrProfile.UNDEFINED;
            Logger.error(e.getMessage());
        }

        return deviceOrProfile;
    }


    private String getNotificationTitle() {
        // getStringExtra returns null when the extra is absent, so the title can be null as well
        // as empty.
        String notificationTitle = "";
        try {
            Intent intent = getIntent();
            notificationTitle = intent.getStringExtra("INTENT_NOTIFICATION_TITLE");
        } catch (Exception e) {
            Logger.error(e.getMessage());
        }
        return notificationTitle;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Kept so the click listener below can start the password change from this activity.
        SecurityPasswordInfoDialogActivity activity = this;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.password_info_dialog);

        Util.applyEdgeToEdge(this, R.id.toolbar_layout, -1);

        DevicePolicyManager dpm = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
        DeviceOrProfile deviceOrProfile = getDeviceOrProfileFromIntent();

        TextView viewPasswordTitle = findViewById(R.id.passwordInfoTitle);
        viewPasswordTitle.setText(getNotificationTitle());

        CharSequence text;
        // Only PROFILE gets the profile text; DEVICE and UNDEFINED both get the device text.
        if (deviceOrProfile == DeviceOrProfile.PROFILE) {
            text = getResources().getText(R.string.pw_dialogString_profile);
        } else {
            text = getResources().getText(R.string.pw_dialogString_device);
        }

        TextView passwordInfoDialogText = findViewById(R.id.textViewPasswordInfoDialogText);
        passwordInfoDialogText.setText(text);


        String passwordMessage = getPasswordMessage(this, dpm, deviceOrProfile);
        TextView viewPasswordMessage = findViewById(R.id.textViewPasswordInfoDialogMessage);
        viewPasswordMessage.setText(passwordMessage);

        // The password change intent is built at click time for the flag read in onCreate, and
        // FLAG_ACTIVITY_NEW_TASK starts it in its own task.
        findViewById(R.id.passwd_ok).setOnClickListener(view -> {
            Intent callPassword = DeviceAdminReceiver.getPasswordChangeIntent(activity, deviceOrProfile);
            callPassword.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(callPassword);
        });
    }

    /**
     * Provides the password rules dependent on the current device SDK.
     */
    @SuppressLint("NewApi")
    private String getPasswordMessage(Context context, DevicePolicyManager dpm, DeviceOrProfile deviceOrProfile) {
        // A profile owner asking about the device queries the parent profile's policy, so the
        // device screen-lock rules are shown instead of the work profile's.
        if (dpm.isProfileOwnerApp(context.getPackageName()) && deviceOrProfile == DeviceOrProfile.DEVICE) {
            dpm = dpm.getParentProfileInstance(new ComponentName(context, DeviceAdminReceiver.class));
        }

        // SDK 31 and later describes the password by required complexity; older versions list
        // quality and per-character minimums.
        return BuildVersionUtil.DEVICE_SDK_INT >= Build.VERSION_CODES.S
                ? buildPasswordRequirementsMessageAndroid12(context, dpm)
                : buildPasswordRequirementsMessage(context, dpm);
    }
}
