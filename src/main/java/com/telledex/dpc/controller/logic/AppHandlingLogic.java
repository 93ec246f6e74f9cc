/*
 * Carries out app-related job steps: checking whether packages are installed or gone, uninstalling
 * or hiding apps, unhiding system apps, blocking uninstall, pushing managed restrictions and
 * configuring a VPN app. Public methods return an AndroidJobstepResult whose ErrorCode and
 * DetailedError report the outcome, and list methods stop at the first failing package and return
 * that failure. Install state comes from getAppStatus, which counts admin-hidden packages as
 * installed. Apps hidden or unhidden here are also added to or removed from the "HIDDEN_APPS_SET"
 * preference string set, so that shared state follows what this code hid. Waits go through sleep,
 * which is skipped in unit tests, except the VPN profile poll, which always sleeps.
 */
package com.telledex.dpc.controller.logic;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import androidx.annotation.NonNull;

import com.telledex.dpc.DeviceAdminReceiver;
import com.telledex.dpc.common.Factory;
import com.telledex.dpc.common.IPreferencesUtil;
import com.telledex.dpc.exceptions.EnvironmentException;
import com.telledex.dpc.rest.DataTransferObjects.AndroidAppConfiguration;
import com.telledex.dpc.rest.DataTransferObjects.AndroidAppNetworkingConfig;
import com.telledex.dpc.rest.DataTransferObjects.AndroidJobstepResult;
import com.telledex.dpc.rest.DataTransferObjects.ApplicationInformationContainer;
import com.telledex.dpc.rest.DataTransferObjects.Enums.ErrorCode;
import com.telledex.dpc.services.OpenVPNAPIService;
import com.telledex.dpc.util.AndroidAppConfigurationParser;

import java.util.ArrayList;
import java.util.List;

import org.tinylog.Logger;

public class AppHandlingLogic {

    private final Context context;
    private final Factory factory;
    /**
     * Preferences and the policy manager are fetched from the factory once in the constructor and
     * reused for every call.
     */
    private final IPreferencesUtil prefsUtil;
    private final DevicePolicyManager mgr;

    public AppHandlingLogic(@NonNull Context context) {
        this(context, new Factory(context));
    }

    public AppHandlingLogic(@NonNull Context context, @NonNull Factory factory) {
        this.context = context;
        this.factory = factory;
        this.prefsUtil = factory.getPreferencesUtil();
        this.mgr = factory.getDevicePolicyManager();
    }

    /**
     * Returns INSTALLED_SYSTEM_APP or INSTALLED when PackageManager finds the package, disabled
     * ones included. A package hidden by the admin is reported by PackageManager as not found, so
     * on NameNotFoundException a second lookup adds MATCH_UNINSTALLED_PACKAGES, and the package
     * counts as installed only if the policy manager says it is hidden. Every other case,
     * including a package the second lookup finds but that is not hidden, gives NOT_INSTALLED.
     */
    private AppStatus getAppStatus(String packageNameToCheck) {
        try {
            final PackageManager packageManager = factory.getPackageManager();
            PackageInfo packageInfo;
            // From API 33 the PackageInfoFlags overload is used; older releases take the same flag
            // as a plain int.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                PackageManager.PackageInfoFlags flags = PackageManager.PackageInfoFlags.of(PackageManager.MATCH_DISABLED_COMPONENTS);
                packageInfo = packageManager.getPackageInfo(packageNameToCheck, flags);
            } else {
                packageInfo = packageManager.getPackageInfo(packageNameToCheck, PackageManager.MATCH_DISABLED_COMPONENTS);
            }
            // FLAG_SYSTEM marks a preinstalled system app; callers hide rather than uninstall such
            // apps, so the two installed states must stay distinct.
            if ((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0)
                return AppStatus.INSTALLED_SYSTEM_APP;
            else
                return AppStatus.INSTALLED;
        } catch (PackageManager.NameNotFoundException e) {
            try {
                final PackageManager packageManager = factory.getPackageManager();
                PackageInfo packageInfo;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    PackageManager.PackageInfoFlags flags = PackageManager.PackageInfoFlags.of(PackageManager.MATCH_DISABLED_COMPONENTS | PackageManager.MATCH_UNINSTALLED_PACKAGES);
                    packageInfo = packageManager.getPackageInfo(packageNameToCheck, flags);
                } else {
                    packageInfo = packageManager.getPackageInfo(packageNameToCheck, PackageManager.MATCH_DISABLED_COMPONENTS | PackageManager.MATCH_UNINSTALLED_PACKAGES);
                }
                DevicePolicyManager devicePolicyManager = factory.getDevicePolicyManager();
                // Without a policy manager the hidden state cannot be read, so the package falls
                // through to NOT_INSTALLED after the error is logged.
                if (devicePolicyManager != null) {
                    boolean isHidden = devicePolicyManager.isApplicationHidden(factory.getAdminComponentName(), packageNameToCheck);
                    if (isHidden) {
                        if ((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0)
                            return AppStatus.INSTALLED_SYSTEM_APP;
                        else
                            return AppStatus.INSTALLED;
                    }
                }else{
                    Logger.error("Could not get DevicePolicyManager instance");
                }
            } catch (PackageManager.NameNotFoundException ignore) {
                // package is not present at all
            }
            return AppStatus.NOT_INSTALLED;
        }
    }

    /**
     * An uninstall may not be visible to PackageManager right away, so an installed result is
     * checked again after 5 seconds before it is trusted.
     */
    private AppStatus getAppStatusWithDoubleCheck(String packageNameToCheck) {
        AppStatus status = getAppStatus(packageNameToCheck);
        if (status != AppStatus.NOT_INSTALLED) {
            Logger.info(packageNameToCheck + " is still installed\nDouble check app status in 5 seconds");
            sleep(5);

            status = getAppStatus(packageNameToCheck);
            if (status != AppStatus.NOT_INSTALLED) {
                Logger.info(packageNameToCheck + " is still installed (double checked)");
            }
        }
        return status;
    }

    /**
     * Polls for a VPN profile first but sets always-on VPN either way; only the timeout is logged,
     * while package lookup or environment errors and interruption propagate to the caller. The
     * false argument leaves lockdown off, so traffic is not blocked while the VPN is down.
     */
    private void handleVPNServicePackageConfiguration() throws PackageManager.NameNotFoundException, EnvironmentException, InterruptedException {
        // Enable 'Always on VPN' for the telledex VPN app
        if (waitForOpenVPNProfileDeployment()) {
            Logger.debug("OVPN profile available. Activating 'Always On VPN'");
        } else {
            Logger.warn("Error performing telledex VPN app configuration: There was no OpenVPN profile deployed in time. Setting 'Always On VPN' anyway.");
        }

        factory.getDevicePolicyManager()
                .setAlwaysOnVpnPackage(
                        factory.getAdminComponentName(),
                        "com.telledex.vpn",
                        false);
    }

    /**
     * Matches on package name only, so any active admin component from that package counts; a null
     * admin list gives false.
     */
    private boolean isDeviceAdmin(@NonNull String packageName) {
        boolean isAdmin = false;
        List<ComponentName> admins = mgr.getActiveAdmins();
        if (admins != null) {
            for (ComponentName admin : admins) {
                if (admin.getPackageName().equals(packageName)) {
                    isAdmin = true;
                    break;
                }
            }
        }
        return isAdmin;
    }

    /**
     * The preference set is updated before the hide call, and the return value is whatever the
     * apps utility reports for the hide or unhide.
     */
    private boolean setApplicationHidden(@NonNull String packageName, boolean isToBeHidden) {
        if (isToBeHidden) {
            prefsUtil.addToStringSet("HIDDEN_APPS_SET", packageName);
        } else {
            prefsUtil.removeFromStringSet("HIDDEN_APPS_SET", packageName);
        }

        return factory.getAppsUtil().setApplicationHidden(packageName, isToBeHidden);
    }

    /**
     * Converts seconds to milliseconds, so sleep(5) pauses 5000 ms; in unit tests it returns at
     * once, and an interrupt is only logged.
     */
    private void sleep(int seconds) {
        if (!factory.isUnitTest()) {
            try {
                Thread.sleep(seconds * 1000);
            } catch (InterruptedException e) {
                Logger.error(e);
            }
        }
    }

    /**
     * Checks up to 10 times with a 10 s pause after each miss, so a profile that never appears
     * yields false after about 100 s; unlike sleep, this pause also runs in unit tests and passes
     * InterruptedException up.
     */
    private boolean waitForOpenVPNProfileDeployment() throws EnvironmentException, InterruptedException {
        final OpenVPNAPIService openVPNAPIService = new OpenVPNAPIService(context, factory);
        int max_loop_count = 10;
        for (int i = 0; i < max_loop_count; i++) {
            if (openVPNAPIService.isAtLeastOneOpenVPNProfileConfigured()) {
                return true;
            }
            Thread.sleep(10 * 1000);
        }
        return false;
    }

    /**
     * Starts as OK and turns ConfigurationFailed when the VPN package is missing or the service
     * throws; the try-with-resources closes the service on both the success and the failure path.
     */
    public AndroidJobstepResult alterVPNAllowedEntries(@NonNull final ArrayList<AndroidAppNetworkingConfig> configs) {
        AndroidJobstepResult result = new AndroidJobstepResult();
        result.ErrorCodeForStep = ErrorCode.OK;
        if (this.factory.getAppsUtil().isPackageInstalled("com.telledex.vpn")) {
            Logger.info("Altering allowed VPN entries.");
            try (OpenVPNAPIService openVPNAPIService = new OpenVPNAPIService(this.context, this.factory)) {
                openVPNAPIService.alterVPNAllowedEntries(configs);
            } catch (Exception e) {
                result.ErrorCodeForStep = ErrorCode.ConfigurationFailed;
                result.DetailedError = "Allowed VPN entries could not be altered: " + e.getMessage();
            }
        } else {
            result.ErrorCodeForStep = ErrorCode.ConfigurationFailed;
            result.DetailedError = "Cannot enable per app VPN because the app 'telledex VPN' (com.telledex.vpn) is not installed.";
        }

        // Only failures are logged, with the same text that is returned to the caller.
        if (result.ErrorCodeForStep != ErrorCode.OK) {
            Logger.error(result.DetailedError);
        }

        return result;
    }

    /**
     * Checks each package in order and returns at the first one that is missing or cannot be
     * unhidden. For example ["a", "b"] with "a" installed and "b" missing returns AppInstallError
     * with "b could not be installed." A null or empty list gives AppInstallError "App not
     * specified."
     */
    public AndroidJobstepResult areAllAppsInstalled(@NonNull final ArrayList<String> packageNames) {
        AndroidJobstepResult result = new AndroidJobstepResult();
        if (packageNames != null && packageNames.size() != 0) {
            for (String packageName : packageNames) {
                AppStatus status = getAppStatus(packageName);
                switch (status) {
                    case INSTALLED:
                        Logger.info(packageName + " is installed");
                        break;
                    case INSTALLED_SYSTEM_APP:
                        // A system app hidden by the admin still reads as installed, so it is
                        // unhidden here to make it usable once the install step is done.
                        boolean isHidden = mgr.isApplicationHidden(factory.getAdminComponentName(), packageName);
                        if (isHidden) {
                            Logger.info("System app " + packageName + " is installed, but hidden.\nTrying to unhide the app.");
                            boolean isUnhidden = setApplicationHidden(packageName, false);
                            if (isUnhidden) {
                                // All currently hidden apps need to be hidden or suspended again,
                                // because this one here was just unhidden.
                                boolean isPasswordNotCompliant = prefsUtil.getBoolean("PW_NOT_COMPLIANT");
                                boolean isDedicatedDeviceModeActive = prefsUtil.getBoolean("DEDICATED_DEVICE_MODE_ACTIVE");
                                // Hiding or suspending everything again matters only while one of
                                // these two restrictive states is active; otherwise the unhidden
                                // app simply stays visible.
                                if (isPasswordNotCompliant || isDedicatedDeviceModeActive) {
                                    DeviceAdminReceiver.suspendOrHideAllApps(context);
                                }
                            } else {
                                Logger.error("Unhide of system app " + packageName + " was not successful.");
                                result.ErrorCodeForStep = ErrorCode.AppInstallError;
                                result.DetailedError = "Unhide of system app " + packageName + " was not successful.";
                                return result;
                            }
                        } else {
                            Logger.info(packageName + " is installed");
                        }
                        break;
                    case NOT_INSTALLED:
                        Logger.info(packageName + " is NOT installed");
                        result.ErrorCodeForStep = ErrorCode.AppInstallError;
                        result.DetailedError = packageName + " could not be installed.";
                        return result;
                    default:
                        break;
                }
                // Reset after each package that passes, so the final result is OK only when the
                // loop finishes without an early return.
                result.ErrorCodeForStep = ErrorCode.OK;
                result.DetailedError = "";
            }
        } else {
            result.ErrorCodeForStep = ErrorCode.AppInstallError;
            result.DetailedError = "App not specified.";
        }
        return result;
    }

    /**
     * Relies on the double check, so each package still present costs about 5 s more before the
     * error is returned. The error text uses the display label appLabel, while the logs use the
     * package name. A null or empty list gives AppUninstallError "App not specified."
     */
    public AndroidJobstepResult areAllAppsUninstalled(@NonNull final ArrayList<ApplicationInformationContainer> applications) {
        AndroidJobstepResult result = new AndroidJobstepResult();

        if (applications == null || applications.size() == 0) {
            result.ErrorCodeForStep = ErrorCode.AppUninstallError;
            result.DetailedError = "App not specified.";
            return result;
        }

        for (ApplicationInformationContainer appContainer : applications) {
            AppStatus status = getAppStatusWithDoubleCheck(appContainer.appPackageLabel);
            switch (status) {
                case INSTALLED:
                case INSTALLED_SYSTEM_APP:
                    Logger.info(appContainer.appPackageLabel + " is still installed");
                    result.ErrorCodeForStep = ErrorCode.AppUninstallError;
                    result.DetailedError = appContainer.appLabel + " is still installed.";
                    return result;
                case NOT_INSTALLED:
                    Logger.info(appContainer.appPackageLabel + " is not installed");
                    result.ErrorCodeForStep = ErrorCode.OK;
                    result.DetailedError = "";
                    break;
                default:
                    break;
            }
        }
        return result;
    }

    /**
     * Applies the same blocked value to every package using the admin component from
     * DeviceAdminReceiver; an empty list does nothing.
     */
    public void blockUninstallationOfApps(@NonNull final ArrayList<String> packageNames, boolean blocked) {
        for (String packageName : packageNames) {
            mgr.setUninstallBlocked(DeviceAdminReceiver.getComponentName(context), packageName, blocked);
        }
    }

    /**
     * productId serves as the target package, and its managedProperty data is turned into a Bundle
     * that replaces that package's restrictions; exceptions from parsing or the policy call are
     * not caught here.
     */
    public void handleAndroidAppConfiguration(@NonNull final ArrayList<AndroidAppConfiguration> configurations) {
        if (configurations.size() > 0) {
            for (AndroidAppConfiguration config : configurations) {
                Logger.info("Setting application restrictions for app " + config.productId);

                Bundle bundle =  AndroidAppConfigurationParser.ParseAndroidAppConfiguration(config.managedProperty);
                mgr.setApplicationRestrictions(factory.getAdminComponentName(), config.productId, bundle);
            }
        }
    }

    /**
     * Handles specific postInstall tasks for app configuration
     * @param installedPackages List of package names where a specific task exists
     * @return Result
     */
    public AndroidJobstepResult handleSpecificApplicationConfigurations(@NonNull ArrayList<String> installedPackages) {
        AndroidJobstepResult result = new AndroidJobstepResult();
        result.ErrorCodeForStep = ErrorCode.OK;
        // A failure in one package's task stops the remaining packages and reports
        // ConfigurationFailed with the exception message; packages without a task are only logged.
        try {
            for (final String packageName : installedPackages) {
                switch (packageName){
                    case "com.telledex.vpn":
                        handleVPNServicePackageConfiguration();
                        break;
                    default:
                        Logger.debug("No specific task for installation of package: " + packageName);
                }
            }
        } catch (Exception e) {
            result.ErrorCodeForStep = ErrorCode.ConfigurationFailed;
            result.DetailedError = "Error performing specific package configuration task: " + e.getMessage();
        }
        return result;
    }

    /**
     * If the VPN app is absent there are no entries to remove and OK is returned; an exception
     * from the service becomes AppUninstallError.
     */
    public AndroidJobstepResult removeAllVPNAllowedEntriesForApps(@NonNull final List<String> installedPackages) {
        AndroidJobstepResult result = new AndroidJobstepResult();
        result.ErrorCodeForStep = ErrorCode.OK;
        if (this.factory.getAppsUtil().isPackageInstalled("com.telledex.vpn")) {
            Logger.info("Removing allowed VPN entries for apps to be uninstalled.");
            try (OpenVPNAPIService openVPNAPIService = new OpenVPNAPIService(this.context, this.factory)) {
                openVPNAPIService.removeAllVPNAllowedEntriesForApps(installedPackages);
            } catch (Exception e) {
                result.ErrorCodeForStep = ErrorCode.AppUninstallError;
                result.DetailedError = "Allowed VPN entries could not be removed: " + e.getMessage();
            }
        }
        return result;
    }

    /**
     * The result starts as AppUninstallError "App not specified.", which is what a null or empty
     * list returns. Each app is checked for active device admin, unhidden if needed, uninstalled
     * and then rechecked, and the first failure returns.
     */
    public AndroidJobstepResult uninstallOrHideApps(@NonNull final ArrayList<ApplicationInformationContainer> applications) {
        AndroidJobstepResult result = new AndroidJobstepResult();
        result.ErrorCodeForStep = ErrorCode.AppUninstallError;
        result.DetailedError = "App not specified.";
        if (applications != null) {
            for (ApplicationInformationContainer appContainer : applications) {
                AppStatus status;
                // An active device admin package is reported as AppIsDeviceAdmin and ends the
                // whole call, so later apps in the list are not processed.
                if (isDeviceAdmin(appContainer.appPackageLabel)) {
                    Logger.info(appContainer.appPackageLabel + " can not be uninstalled (Device Admin permission for this app is active)");
                    result.ErrorCodeForStep = ErrorCode.AppIsDeviceAdmin;
                    result.DetailedError = "";
                    return result;
                }
                try {
                    Logger.info("Trying manual uninstall for app " + appContainer.appPackageLabel);

                    // A hidden app is unhidden before the uninstall, which also removes it from
                    // the hidden-apps preference set.
                    if (mgr.isApplicationHidden(factory.getAdminComponentName(), appContainer.appPackageLabel)) {
                        Logger.info("Unhide currently hidden app before uninstall.");
                        setApplicationHidden(appContainer.appPackageLabel, false);
                    }

                    // The 5 s pause gives the removal time to show before the status check, which
                    // may wait another 5 s.
                    factory.getAppsUtil().localUninstall(appContainer.appPackageLabel);
                    sleep(5);

                    result.ErrorCodeForStep = ErrorCode.OK;
                    result.DetailedError = "";
                } catch (Exception e) {
                    Logger.error(e);
                    result.ErrorCodeForStep = ErrorCode.AppUninstallError;
                    result.DetailedError = e.getMessage();
                    return result;
                }

                status = getAppStatusWithDoubleCheck(appContainer.appPackageLabel);
                switch (status) {
                    // A system app that survives the uninstall is hidden instead; if hiding works
                    // the result stays OK and the loop goes on. For example a list with one
                    // preinstalled app ends OK, with that app hidden and recorded in
                    // "HIDDEN_APPS_SET".
                    case INSTALLED_SYSTEM_APP:
                        Logger.info("System app " + appContainer.appPackageLabel + " is still installed." +
                                "\nTrying to hide the app.");
                        boolean isHidden = setApplicationHidden(appContainer.appPackageLabel, true);
                        if (!isHidden) {
                            Logger.info(appContainer.appPackageLabel + " can not be uninstalled or hidden (System App)");
                            result.ErrorCodeForStep = ErrorCode.AppIsSystemAppUninstall;
                            result.DetailedError = "";
                            return result;
                        }
                        break;
                    case INSTALLED:
                        // A non-system app still present after the double check fails the step
                        // with an empty detail text.
                        result.ErrorCodeForStep = ErrorCode.AppUninstallError;
                        result.DetailedError = "";
                        return result;
                    case NOT_INSTALLED:
                        Logger.info("System response after manual uninstall: " + appContainer.appPackageLabel + " was uninstalled.");
                        break;
                    default:
                        break;
                }
            }
        }
        return result;
    }

    /**
     * Admin-hidden apps map to one of the installed values, so callers treat a hidden app as
     * present.
     */
    private enum AppStatus {
        INSTALLED,
        INSTALLED_SYSTEM_APP,
        NOT_INSTALLED
    }
}
