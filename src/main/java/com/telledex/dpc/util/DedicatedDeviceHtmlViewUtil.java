/*
 * Builds the launcher page for dedicated device mode as HTML, shows it in a WebView and acts on
 * taps in that page. getWebView asks getContent for the page. getContent loads a custom or bundled
 * template, fills its placeholders and repeats the template's element block once for each
 * resolvable app, with that app's label and PNG icon. Marker words in the finished page then set
 * the system bar look and an edge-to-edge preference. Links are rewritten to https URLs so that
 * MyWebViewClient receives every tap, which either toggles flashlight, rotation or brightness or
 * starts the chosen app.
 */
package com.telledex.dpc.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageItemInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraManager;
import android.os.Build;
import android.provider.Settings;
import android.util.Base64;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.core.view.WindowInsetsControllerCompat;

import com.telledex.dpc.R;
import com.telledex.dpc.common.DialogUtil;
import com.telledex.dpc.common.Factory;
import com.telledex.dpc.common.FileUtil;
import com.telledex.dpc.common.IPreferencesUtil;
import com.telledex.dpc.common.PreferencesUtil;
import com.telledex.dpc.common.ToastUtil;
import com.telledex.dpc.common.Util;
import com.telledex.dpc.ui.activities.DedicatedDeviceModeActivity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.tinylog.Logger;

public class DedicatedDeviceHtmlViewUtil {
    public static final String SETTING_FLASHLIGHT = "setting.flashlight";
    public static final String SETTING_DISPLAY_ROTATION = "setting.displayRotation";
    public static final String SETTING_SCREEN_BRIGHTNESS_MODE = "setting.screenBrightnessMode";
    public static final String SETTING_SCREEN_BRIGHTNESS_VALUE = "setting.screenBrightnessValue";
    private static final String TEMPLATE_URL = "file:///android_asset/template.html";
    /**
     * Maps template placeholders to the string resources for their labels. The map is static, so
     * every instance shares it, and each constructor puts the same four keys into it again.
     */
    private static final HashMap<String, Integer> LABEL_MAPPING = new HashMap<>();
    private final DedicatedDeviceModeActivity dedicatedDeviceModeActivity;
    /**
     * Holds the last torch state this object set. It starts off and flips only after setTorchMode
     * succeeds, and onPageFinished reads it to check the flashlight box after a reload.
     */
    private boolean flashToggle;

    public DedicatedDeviceHtmlViewUtil(DedicatedDeviceModeActivity dedicatedDeviceModeActivity) {
        this.dedicatedDeviceModeActivity = dedicatedDeviceModeActivity;
        LABEL_MAPPING.put("{FLASHLIGHT}", R.string.Settings_Label_Flashlight);
        LABEL_MAPPING.put("{BRIGHTNESS}", R.string.Settings_Label_Brightness);
        LABEL_MAPPING.put("{AUTOBRIGHTNESS}", R.string.Settings_Label_AutomaticBrightness);
        LABEL_MAPPING.put("{SCREENROTATION}", R.string.Settings_Label_ScreenRotation);
    }

    /**
     * JavaScript must be on because the client pushes values into page controls through
     * javascript: URLs. Media in the page may also play without a tap.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void ConfigureWebView(WebView webView) {
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setMediaPlaybackRequiresUserGesture(false);
    }

    /**
     * Returns the finished page HTML. The template comes back without app entries when its element
     * markers are missing. The result is null when packages were given but none of them resolved.
     * With an empty package list, the element block is cut out and nothing takes its place.
     */
    private String getContent(Context context, List<String> dedicatedDeviceModePackages, PackageManager packageManager) {

        // Valid HTML templates must have the element start- and end-tag (under /assets/template.html)
        final String elementStartTag = "<!--ELEMENT_START-->";
        final String elementEndTag = "<!--ELEMENT_END-->";
        IPreferencesUtil preferencesUtil = new Factory(context).getPreferencesUtil();
        String template = getTemplate(context, "template.html");
        template = template.replace("{MARGIN_TOP}", Integer.toString(Util.getStatusBarHeightInPx(context, preferencesUtil)))
                .replace("{MARGIN_BOTTOM}", Integer.toString(Util.getNavigationBarHeightInPx(context, preferencesUtil)));
        for (Map.Entry<String, Integer> keyValuePair : LABEL_MAPPING.entrySet()) {
            template = template.replace(keyValuePair.getKey(), context.getResources().getString(keyValuePair.getValue()));
        }
        template = template.replaceAll("href=\"(.*?)\"", "href=\"https://$1\"");
        template = template.replaceAll("href='(.*?)'", "href='https://$1'");
        int startIndex;
        int endIndex;
        // The replaced range runs from the start of the first start marker to the end of the first
        // end marker, so both markers are dropped from the result.
        if (template.contains(elementStartTag) && template.contains(elementEndTag)) {
            startIndex = template.indexOf(elementStartTag);
            endIndex = template.indexOf(elementEndTag) + elementEndTag.length();
        } else {
            return template;
        }

        List<Entry> elementEntries = new ArrayList<>();
        // Each configured entry is looked up as a package. An entry whose lookup fails is logged
        // and left out of the page.
        for (String packageName : dedicatedDeviceModePackages) {
            try {
                String name;
                Drawable icon;
                PackageItemInfo appInfo;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    appInfo = packageManager.getApplicationInfo(packageName, PackageManager.ApplicationInfoFlags.of(0));
                } else {
                    appInfo = packageManager.getApplicationInfo(packageName, 0);
                }
                name = appInfo.loadLabel(packageManager).toString();
                icon = appInfo.loadIcon(packageManager);
                String iconBase64 = getIcon(icon);
                elementEntries.add(new Entry(packageName, iconBase64, name));
            } catch (PackageManager.NameNotFoundException e) {
                Logger.info("Fail to retrieve application info for the entry: " + packageName);
            }
        }
        // Returning null makes getWebView return null, so the caller gets no view when none of the
        // listed packages is found.
        if (elementEntries.size() == 0 && dedicatedDeviceModePackages.size() > 0) {
            return null;
        }

        // Apps appear in case-insensitive label order, not in the configured order.
        Collections.sort(elementEntries, (entry1, entry2) -> entry1.name.compareToIgnoreCase(entry2.name));

        final String elementName = "ELEMENT";
        StringBuilder elementData = new StringBuilder();
        for (Entry entry : elementEntries) {
            // Each app gets its own copy of the inner element block with the three app
            // placeholders filled. The identifier is the package name that a tap on the entry
            // sends back.
            elementData.append(getElementTemplate(template, elementName)
                    .replace("{APP_IDENTIFIER}", entry.identifier)
                    .replace("{APP_ICON}", entry.icon)
                    .replace("{APP_NAME}", entry.name));
        }

        // Splices the generated entries in place of the whole marked block.
        return template.substring(0, startIndex) + elementData + template.substring(endIndex);
    }

    /**
     * Returns the text between the first start and end comment markers for idTag, for example
     * between <!--ELEMENT_START--> and <!--ELEMENT_END-->.
     */
    private String getElementTemplate(String template, String idTag) {
        String startTag = "<!--" + idTag + "_START-->";
        String endTag = "<!--" + idTag + "_END-->";

        int templateStart = template.indexOf(startTag) + startTag.length();
        int templateEnd = template.indexOf(endTag);

        if (templateStart != -1 && templateEnd != -1) {
            return template.substring(templateStart, templateEnd);
        }
        return "";
    }

    /**
     * Draws the drawable at its intrinsic size onto an ARGB_8888 bitmap and returns it as a PNG
     * data URI that an img tag can use directly. PNG is lossless, so the quality value of 100 has
     * no effect.
     */
    private String getIcon(Drawable drawable) {
        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        byte[] byteArray = stream.toByteArray();
        String iconString = Base64.encodeToString(byteArray, Base64.DEFAULT);
        return "data:image/png;base64," + iconString;
    }

    /**
     * Finds the configured entry that equals string when case is ignored and returns it in its
     * configured casing. When nothing matches, string itself is returned.
     */
    private String getStringFromList(List<String> stringList, String string) {
        for (String item : stringList) {
            if (item.equalsIgnoreCase(string)) {
                return item;
            }
        }
        return string;
    }

    /**
     * A non-empty DEDICATED_DEVICE_MODE_CUSTOMTEMPLATE.html read through FileUtil takes precedence
     * over the bundled asset. An empty custom file falls back to the asset.
     */
    private String getTemplate(Context context, String templateName) {
        FileUtil fileUtil = new FileUtil(context);
        if (fileUtil.fileExists("DEDICATED_DEVICE_MODE_CUSTOMTEMPLATE.html")) {
            String fileContent = fileUtil.readFromFile("DEDICATED_DEVICE_MODE_CUSTOMTEMPLATE.html");
            if (fileContent.length() > 0) {
                return fileContent;
            }
        }
        try {
            final AssetManager assets = context.getAssets();
            InputStream inputStream = assets.open(templateName);
            // The buffer is sized by available() and filled with a single read. The bytes are
            // decoded with the platform default charset.
            int size = inputStream.available();
            byte[] buffer = new byte[size];
            inputStream.read(buffer);
            inputStream.close();
            return new String(buffer);
        } catch (IOException exception) {
            Logger.error("Could not read template file from assets" + exception.getMessage());
        }
        // On a read error, this text becomes the page. It has no element markers, so getContent
        // returns it after the substitutions and the WebView shows it.
        return "Error reading template";
    }

    /**
     * Returns a full-screen WebView with the page loaded, or null when getContent found none of
     * the packages. Before the view is built, it also changes the activity's bar appearance and
     * stores a preference.
     */
    public WebView getWebView(Activity activity, List<String> dedicatedDeviceModePackages, PackageManager packageManager) {
        String content = getContent(activity, dedicatedDeviceModePackages, packageManager);
        if (content == null) {
            return null;
        }

        WindowInsetsControllerCompat insetsControllerCompat = new WindowInsetsControllerCompat(activity.getWindow(), activity.getWindow().getDecorView());
        // Marker words anywhere in the page steer the window. WhiteStatusBar and
        // WhiteNavigationBar turn off the light bar appearance, which gives light icons.
        // EnforceNavigationBarContrast turns on contrast enforcement on API 29 and up.
        // UseEdgeToEdge is saved as a preference.
        insetsControllerCompat.setAppearanceLightStatusBars(!content.contains("WhiteStatusBar"));
        insetsControllerCompat = new WindowInsetsControllerCompat(activity.getWindow(), activity.getWindow().getDecorView());
        insetsControllerCompat.setAppearanceLightNavigationBars(!content.contains("WhiteNavigationBar"));

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            activity.getWindow().setNavigationBarContrastEnforced(content.contains("EnforceNavigationBarContrast"));
        }
        IPreferencesUtil preferencesUtil = new Factory(activity).getPreferencesUtil();
        preferencesUtil.saveBoolean("DEDICATED_DEVICE_MODE_EDGE_TO_EDGE", content.contains("UseEdgeToEdge"));

        WebView webView = new WebView(activity);
        webView.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        ));
        webView.setWebViewClient(new MyWebViewClient(dedicatedDeviceModePackages, activity, webView));
        ConfigureWebView(webView);
        // Using the asset URL as the base lets relative paths in the page resolve against the
        // app's assets folder, for example a stylesheet referenced as style.css.
        webView.loadDataWithBaseURL(TEMPLATE_URL, content, "text/html", "UTF-8", null);

        return webView;
    }

    /**
     * Syncs the page controls with the device state when a load finishes and handles every link
     * tap. It reads and writes the outer object's flashToggle and uses the outer activity to open
     * the password dialog.
     */
    private class MyWebViewClient extends WebViewClient {

        private final List dedicatedDeviceModePackages;
        private final Activity context;

        MyWebViewClient(List dedicatedDeviceModePackages, Activity context, WebView webView) {
            super();
            this.dedicatedDeviceModePackages = dedicatedDeviceModePackages;
            this.context = context;
        }

        /**
         * Returns the system setting as an int, or -1 when the setting is not found. Toggles treat
         * -1 like any value other than 1, and onPageFinished leaves the brightness slider alone on
         * -1.
         */
        private int readSetting(String name) {
            try {
                return Settings.System.getInt(context.getContentResolver(), name);
            } catch (Settings.SettingNotFoundException e) {
                Logger.error(e);
            }
            return -1;
        }

        /**
         * On API 28 and up, the device policy manager writes the setting through the admin
         * component. Below that, the app needs write-settings permission. Without it, the slider
         * is set to 1 and the user is offered the admin password dialog.
         */
        private void setScreenBrightness(WebView webview, int progress) {
            Factory factory = new Factory(context);
            DevicePolicyManager dpm = factory.getDevicePolicyManager();
            ComponentName adminComponent = factory.getAdminComponentName();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                dpm.setSystemSetting(adminComponent, Settings.System.SCREEN_BRIGHTNESS, String.valueOf(progress));
            } else if (Settings.System.canWrite(context)) {
                Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, progress);
            } else {
                webview.loadUrl("javascript: document.getElementById('" + SETTING_SCREEN_BRIGHTNESS_VALUE + "').value = 1");
                DialogUtil.showMessageOKCancel(context, R.string.dedicated_device_HTML_settings_permission, (dialog, which) -> showSystemSettingsDialog(context));
            }
        }

        /**
         * Opens the password dialog only when admin mode is enabled in preferences. Otherwise a
         * toast says admin mode is disabled.
         */
        private void showSystemSettingsDialog(Context context) {
            IPreferencesUtil preferencesUtil = new PreferencesUtil(context);
            if (preferencesUtil.getBoolean("DEDICATED_DEVICE_MODE_ENABLE_ADMIN_MODE")) {
                dedicatedDeviceModeActivity.showPasswordDialogFragment(true);
            } else {
                ToastUtil.showToastLong(context, R.string.dedicated_device_admin_mode_disabled);
            }
        }

        /**
         * Flips auto-rotation: 1 becomes 0, and any other value, including -1 for a missing
         * setting, becomes 1. This path needs write-settings permission on every API level.
         */
        private void switchAutoRotation(WebView webview) {
            if (Settings.System.canWrite(context)) {
                if (readSetting(Settings.System.ACCELEROMETER_ROTATION) == 1) {
                    Settings.System.putInt(context.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0);
                } else {
                    Settings.System.putInt(context.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 1);
                }
            } else { // reset the value of the JS element
                // Nothing changed, so the checkbox is set back to the current rotation setting.
                webview.loadUrl("javascript: document.getElementById('" + SETTING_DISPLAY_ROTATION + "').checked = " + (readSetting(Settings.System.ACCELEROMETER_ROTATION) == 1 ? "true" : "false"));
                DialogUtil.showMessageOKCancel(context, R.string.dedicated_device_HTML_settings_permission, (dialog, which) -> showSystemSettingsDialog(context));
            }
        }

        private void switchFlashLight(WebView view) {
            // The torch is switched on the first camera id in the list.
            if (context.getPackageManager().hasSystemFeature("android.hardware.camera.flash")) {
                try {
                    CameraManager camManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
                    String cameraId = camManager.getCameraIdList()[0];
                    camManager.setTorchMode(cameraId, !flashToggle);
                    // On success the checkbox keeps the state the page gave it, and flashToggle
                    // now matches the torch.
                    flashToggle = !flashToggle;
                    return;
                } catch (CameraAccessException e) {
                    Logger.error(e);
                    Toast.makeText(context, R.string.dedicated_device_HTML_settings_error, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(context, R.string.dedicated_device_HTML_settings_error_not_supported, Toast.LENGTH_LONG).show();
            }
            // Reached only after a camera error or when the device has no flash. The checkbox is
            // reset to flashToggle, which did not change.
            view.loadUrl("javascript: document.getElementById('" + SETTING_FLASHLIGHT + "').checked = " + (flashToggle ? "true" : "false"));
        }

        private void switchScreenBrightness(WebView webView) {
            Factory factory = new Factory(context);
            DevicePolicyManager policyManager = factory.getDevicePolicyManager();
            ComponentName adminComponent = factory.getAdminComponentName();
            // Automatic mode (1) becomes manual (0), and any other value, including -1, becomes
            // automatic (1).
            int brightnessMode = readSetting(Settings.System.SCREEN_BRIGHTNESS_MODE) == 1 ? 0 : 1;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                policyManager.setSystemSetting(adminComponent, Settings.System.SCREEN_BRIGHTNESS_MODE, String.valueOf(brightnessMode));
            } else if (Settings.System.canWrite(context)) {
                Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, brightnessMode);
            } else { // reset the value of the JS radio button
                // Nothing changed, so the automatic-brightness box is set back to the current
                // mode.
                webView.loadUrl("javascript: document.getElementById('" + SETTING_SCREEN_BRIGHTNESS_MODE + "').checked = " + (readSetting(Settings.System.SCREEN_BRIGHTNESS_MODE) == 1 ? "true" : "false"));
                DialogUtil.showMessageOKCancel(context, R.string.dedicated_device_HTML_settings_permission, (dialog2, which2) -> showSystemSettingsDialog(context));
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            if (flashToggle) {
                view.loadUrl("javascript: document.getElementById('" + SETTING_FLASHLIGHT + "').checked = true");
            }
            if (readSetting(Settings.System.ACCELEROMETER_ROTATION) == 1) {
                view.loadUrl("javascript: document.getElementById('" + SETTING_DISPLAY_ROTATION + "').checked = true");
            }
            if (readSetting(Settings.System.SCREEN_BRIGHTNESS_MODE) == 1) {
                view.loadUrl("javascript: document.getElementById('" + SETTING_SCREEN_BRIGHTNESS_MODE + "').checked = true");
            }

            int progress = readSetting(Settings.System.SCREEN_BRIGHTNESS);
            if (progress != -1) {
                view.loadUrl("javascript: document.getElementById('" + SETTING_SCREEN_BRIGHTNESS_VALUE + "').value = " + progress);
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            String strUrl = request.getUrl().toString().substring("https://".length()).replace("/", "");
            String packageOrComponentStringValue = getStringFromList(dedicatedDeviceModePackages, strUrl);
            // Setting URLs other than the four known ones are consumed with no effect.
            if (strUrl.startsWith("setting.")) {
                if (strUrl.equalsIgnoreCase(SETTING_FLASHLIGHT)) {
                    switchFlashLight(view);
                    return true;
                } else if (strUrl.equalsIgnoreCase(SETTING_DISPLAY_ROTATION)) {
                    switchAutoRotation(view);
                    return true;
                } else if (strUrl.equalsIgnoreCase(SETTING_SCREEN_BRIGHTNESS_MODE)) {
                    switchScreenBrightness(view);
                    return true;
                } else if (strUrl.startsWith(SETTING_SCREEN_BRIGHTNESS_VALUE.toLowerCase(Locale.getDefault()))) {
                    try {
                        int progress = Integer.parseInt(strUrl.substring(29));
                        setScreenBrightness(view, progress);
                        return true;
                    } catch (Exception e) { Logger.error(e, "Fail to set brightness for url " + request.getUrl().toString()); }
                } else {
                    return true;
                }
                // Reached only when the value does not parse or applying it throws. The toast
                // shows the raw text that follows the prefix.
                Toast.makeText(context, String.format(context.getString(R.string.Message_Invalid_Brightness), strUrl.substring(29)), Toast.LENGTH_SHORT).show();
                return true;
            }

            try {
                // An entry of the form package#class names an activity directly. A class that
                // starts with a dot is relative to the package, so com.example.app#.Main launches
                // com.example.app.Main.
                if (packageOrComponentStringValue != null && packageOrComponentStringValue.contains("#")) {
                    String[] split = packageOrComponentStringValue.split("#");
                    String pkg = split[0];
                    String cls = split[1].startsWith(".") ? pkg + split[1] : split[1];
                    ComponentName cn = new ComponentName(pkg, cls);
                    Intent intent = new Intent(Intent.ACTION_MAIN);
                    intent.addCategory(Intent.CATEGORY_LAUNCHER);
                    intent.setComponent(cn);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                    context.startActivity(intent);
                    return true;
                }

                // Any other entry is treated as a package name and started through its launcher
                // intent. A package with no launcher intent gets a toast and no launch.
                PackageManager pm = context.getPackageManager();
                Intent launchIntent = pm.getLaunchIntentForPackage(packageOrComponentStringValue);
                if (launchIntent != null) {
                    context.startActivityForResult(launchIntent, 0);
                    return true;
                } else {
                    Toast.makeText(context, context.getResources().getString(R.string.Message_App_Not_Starting_Default_Activity), Toast.LENGTH_LONG).show();
                    return true;
                }
            } catch (Exception e) { Logger.error(e, "Fail to start activity for the entry: " + request.getUrl().toString()); }
            // Reached only when starting the app threw an exception. A tap on the agent's own
            // package gets its own message.
            String errorMessage;
            if (strUrl.equalsIgnoreCase(context.getPackageName())) {
                errorMessage = context.getResources().getString(R.string.Message_App_EMM_Agent);
            } else {
                errorMessage = context.getResources().getString(R.string.Message_App_Not_Starting);
            }
            Toast.makeText(context, errorMessage, Toast.LENGTH_LONG).show();
            return true;
        }
    }

    private class Entry {
        public String identifier;
        public String icon;
        public String name;

        public Entry(String identifier, String icon, String name) {
            this.identifier = identifier;
            this.icon = icon;
            this.name = name;
        }
    }
}
