package com.telledex.dpc.util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.PersistableBundle;

import com.telledex.dpc.R;
import com.telledex.dpc.common.BuildVersionUtil;
import com.telledex.dpc.common.PreferencesUtil;
import com.telledex.dpc.common.Strings;
import com.telledex.dpc.common.legacy.HelperUtils;
import com.telledex.dpc.common.model.EnrollmentMode;
import com.telledex.dpc.ui.viewmodels.EnrollmentErrorMessage;

import org.json.JSONException;
import org.json.JSONObject;
import org.tinylog.Logger;

/**
 * Offers static methods to check enrollment info of different modes like QR-code enrollment or
 * ZERO-touch enrollment.
 */
public class EnrollmentInfoProcessingUtils {
    public static final String EXTRA_CA_PUBLIC_KEY = "ca_public_key_base64";
    public static final String EXTRA_ENROLLMENT_URL = "enrollment_url";
    public static final String EXTRA_ZERO_TOUCH_PROFILE_KEY = "zero_touch_profile_key";


    /**
     * Reads the device's Android ID from the Google services content provider and returns it as
     * lowercase hex, or null when the provider yields no usable row or the value is not a decimal
     * long.
     */
    public static String getGsfAndroidId(Context context) {
        String providerName = "com.google.android.gsf.gservices";
        String androidId = "android_id";

        Uri myUri = Uri.parse("content://" + providerName);
        Cursor myCursor = context.getContentResolver().query(
                myUri, null, null, new String[]{androidId}, null
        );

        // Return "null" in case of an error occurred
        String errorMessage = "Error while trying to get Android Id from device.";

        // The value is read from column 1, so at least two columns are required; a null cursor, an
        // empty result or a null value all fall through to the error log.
        if (myCursor != null && myCursor.moveToFirst()
                && myCursor.getColumnCount() >= 2 && myCursor.getString(1) != null) {
            try {
                // Example: a stored value of "255" is returned as "ff"; a negative decimal yields
                // a 16-digit two's-complement hex string.
                return Long.toHexString(Long.parseLong(myCursor.getString(1)));
            } catch (NumberFormatException e) {
                Logger.error("Error while trying to get Android Id from device: " + e.getMessage());
            } finally {
                myCursor.close();
            }
        } else {
            // On this path a non-null cursor that fails the checks is not closed here.
            Logger.error(errorMessage);
        }

        return null;
    }

    /**
     * Tries to parse the enrollment mode from a sent enrollment qr-code data string.
     *
     * <p></p>
     * <b>
     * If something went wrong in the parse process or an enrollment mode could not be found the enrollment mode value
     * will be {@link EnrollmentMode#FullyManagedDevice} by default.
     * </b>
     *
     * @param jsonContent The string content to check for the enrollment mode.
     * @return The enrollment mode the qr-code defines. {@link EnrollmentMode#FullyManagedDevice} by default.
     */
    public static String parseEnrollmentModeFromQrCodeString(final String jsonContent) {
        try {
            JSONObject enrollmentContent = new JSONObject(jsonContent);
            JSONObject adminExtrasBundleJsonObject =
                    enrollmentContent.getJSONObject(
                            "android.app.extra.PROVISIONING_ADMIN_EXTRAS_BUNDLE"
                    );

            // A missing bundle or unparseable JSON throws JSONException and falls through to the
            // default below, as does a bundle without the key.
            if (adminExtrasBundleJsonObject.has("enrollmentMode")) {
                return adminExtrasBundleJsonObject.getString("enrollmentMode");
            }
        } catch (JSONException e) {
            Logger.error(e.getMessage());
        }

        // Because of the fact that the intent doesn't contain the enrollment mode,
        // we have to force this, if some error occurred
        // we aren't able to enroll a device without an enrollment mode.
        return EnrollmentMode.FullyManagedDevice.toString();
    }

    /**
     * Saves basic enrollment data from the dpcApp the first time an EnrollmentMode finished and
     * went on work.
     *
     * <p>This method will not change any data if they are already saved. This means the
     * enrollment data will only be saved if no enrollment method is stored yet.</p>
     *
     * @param context          The context to get resources and PreferenceUtil.
     * @param enrollmentSource The enrollment method to store.
     */
    public static void saveEnrollmentData(Context context, String enrollmentSource) {
        PreferencesUtil prefs = new PreferencesUtil(context);
        // Any stored value other than the empty string counts as already enrolled, so only the
        // first call ever writes these keys.
        if(!"".equals(prefs.get("ENROLLMENT_METHOD"))) {
            // We do not want to overwrite data - only firsttime things!
            return;
        }

        String appVersion = HelperUtils.getVersionNameString(context);
        String androidVersion = BuildVersionUtil.getAndroidVersion();
        Logger.info("Enrollment method: {}, App version: {}, Android version: {}",
                    enrollmentSource,
                    appVersion,
                    androidVersion);
        // All five values are written together so later reads see a consistent snapshot from the
        // first enrollment.
        prefs.save("ENROLLMENT_METHOD", enrollmentSource);
        prefs.save("ENROLLMENT_APP_VERSION", appVersion);
        prefs.save("ENROLLMENT_ANDROID_VERSION", androidVersion);
        prefs.saveInt("ENROLLMENT_ANDROID_SDK_INT", BuildVersionUtil.DEVICE_SDK_INT);
        // Unlike the value above, this records the platform's own SDK level at enrollment time.
        prefs.saveInt("ANDROID_VERSION", Build.VERSION.SDK_INT);
    }

    /**
     * Returns a localized error message, or the empty string when the URL passes; callers test for
     * empty to mean valid.
     */
    public static String validateServerUrl(String src, Context context) {
        if (src == null || src.equals(""))
            return context.getString(R.string.urlnotvalid);

        if (src.contains("http://"))
            return context.getString(R.string.urlnothttps);
        else if (src.contains(" "))
            src = src.replace(" ", "");

        if (src.contains("https://"))
            src = src.replace("https://", "");

        // Only the text after the first colon is treated as the port; a path or a second colon
        // after it makes the port non-numeric and fails.
        if (src.contains(":")) {
            String host = src.substring(0, src.indexOf(":"));
            if (host.length() > 0) {
                String port = src.substring(src.indexOf(":") + 1);
                // Example: "host:443" passes, "host:65536" and "host:" fail; Integer.parseInt can
                // still throw for digit strings too long for an int, depending on
                // Strings.isNumeric.
                if (!(port.length() > 0 && Strings.isNumeric(port) && Integer.parseInt(port) < 65536))
                    return context.getString(R.string.invalid_port);
            } else {
                return context.getString(R.string.urlnotvalid);
            }
        }

        return "";
    }

    /**
     * Returns null when all mandatory extras are present and non-blank, otherwise an error naming
     * the first missing one, checked in the order URL, CA key, profile key.
     */
    public static EnrollmentErrorMessage validateZeroTouchExtrasBundle(
        PersistableBundle extras, Context context) {
        Logger.info("Validating zero touch extras bundle.");
        EnrollmentErrorMessage error =
                new EnrollmentErrorMessage(context.getString(R.string.text_enrollment_not_possible),
                                           "");
        int messageId;

        if(extras == null) {
            messageId = R.string.zero_touch_enrollment_missing_extras_bundle;
        } else if(!extras.containsKey(EnrollmentInfoProcessingUtils.EXTRA_ENROLLMENT_URL) ||
                  Strings.isEmptyOrWhitespace(extras.getString(EnrollmentInfoProcessingUtils
                                                                   .EXTRA_ENROLLMENT_URL))) {
            messageId = R.string.zero_touch_enrollment_missing_url;
        } else if(!extras.containsKey(EnrollmentInfoProcessingUtils.EXTRA_CA_PUBLIC_KEY) ||
                  Strings.isEmptyOrWhitespace(extras.getString(EnrollmentInfoProcessingUtils
                                                                   .EXTRA_CA_PUBLIC_KEY))) {
            messageId = R.string.zero_touch_enrollment_missing_ca;
        } else if(!extras.containsKey(EnrollmentInfoProcessingUtils.EXTRA_ZERO_TOUCH_PROFILE_KEY) ||
                  Strings.isEmptyOrWhitespace(extras.getString(EnrollmentInfoProcessingUtils
                                                                   .EXTRA_ZERO_TOUCH_PROFILE_KEY))) {
            messageId = R.string.zero_touch_enrollment_missing_secret;
        } else {
            Logger.info("Extras bundle contains all mandatory values for enrollment with at " +
                        "least non empty values.");
            return null;
        }

        // The title set in the constructor stays fixed; only the detail message depends on which
        // check failed.
        error.message = context.getString(messageId);
        return error;
    }
}
