package com.telledex.dpc.controller.logic;

import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.telledex.dpc.DeviceAdminReceiver;
import com.telledex.dpc.common.Factory;
import com.telledex.dpc.exceptions.EnvironmentException;
import com.telledex.dpc.rest.DataTransferObjects.AndroidSoftwareInventory;
import com.telledex.dpc.rest.DataTransferObjects.AppInformationHolder;
import com.telledex.dpc.services.OpenVPNAPIService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.tinylog.Logger;

public class SoftwareInventoryLogic
{
    private final Context context;
    private final Factory factory;

    public SoftwareInventoryLogic(final Context _context)
    {
        this(_context, new Factory(_context));
    }

    public SoftwareInventoryLogic(final Context _context, final Factory _factory)
    {
        context = _context;
        factory = _factory;
    }

    private List<String> GetPerAppVPNEnabledApps()
        throws EnvironmentException
    {
        // Stays empty when the telledex VPN app is not installed, so no app is marked as per-app
        // VPN.
        List<String> perAppVPNAppList = new ArrayList<>();

        if (factory.getAppsUtil().isPackageInstalled("com.telledex.vpn"))
        {
            // Bind to service and get list of apps for which Per app VPN is enabled
            try (OpenVPNAPIService service = new OpenVPNAPIService(context, factory))
            {
                perAppVPNAppList = service.getPerAppVPNApps();
                Logger.debug("Per app VPN is enabled for {} apps: {}",
                    perAppVPNAppList.size(),
                    Arrays.toString(perAppVPNAppList.toArray()));
            }
        }

        return perAppVPNAppList;
    }


    /**
     * Gets the inventory information with the software data as
     * {@link AndroidSoftwareInventory}.
     *
     * @return The software inventory data.
     */
    public AndroidSoftwareInventory getSoftwareInventoryData()
    {
        final AndroidSoftwareInventory returnValue = new AndroidSoftwareInventory();
        final DevicePolicyManager dpm = factory.getDevicePolicyManager();
        // Without a DevicePolicyManager, an empty inventory is returned rather than an error.
        if (dpm == null)
        {
            Logger.error("Could not get DevicePolicyManager instance");
            return returnValue;
        }

        List<String> perAppVPNEnabledList = new ArrayList<>();
        // A failure to bind the VPN service only loses the per-app VPN flags; the rest of the
        // inventory is still collected.
        try
        {
            perAppVPNEnabledList = GetPerAppVPNEnabledApps();
        }
        catch (EnvironmentException e)
        {
            Logger.error("Could not bind telledex VPN service: " + e.getMessage());
        }

        // packages is a list of visible and hidden applications
        final List<PackageInfo> packages = factory.getAppsUtil().getVisibleAndHiddenApps();

        // holds the installed apps information
        AppInformationHolder holder;

        // iterate through all packages and gather information
        for (final PackageInfo info : packages)
        {
            holder = new AppInformationHolder();
            holder.AppPackageName = info.packageName;
            final PackageManager packageManager = factory.getPackageManager();
            holder.AppAppName = info.applicationInfo.loadLabel(packageManager).toString();
            // The version name is limited to 64 characters.
            holder.AppVersion = factory
                .getUtil()
                .limitStringToLenth(
                    info.versionName,
                    64);

            // Get more app flags
            boolean enabled = false;
            boolean suspended = false;
            boolean hidden = false;

            // A failing query skips the remaining queries for this app
            try
            {
                // hidden is queried first, so an exception here also leaves enabled at false and
                // the app is reported as disabled.
                hidden = dpm.isApplicationHidden(DeviceAdminReceiver.getComponentName(context),
                    info.packageName);
                enabled = info.applicationInfo.enabled;

                try
                {
                    suspended = dpm.isPackageSuspended(
                        DeviceAdminReceiver.getComponentName(context), info.packageName);
                }
                catch (final PackageManager.NameNotFoundException e)
                {/*
                     * DPM.isPackageSuspended may throw an exception, if the package
                     * is not installed.
                     */
                }

                // Software configuration set
                final Bundle configuration = dpm.getApplicationRestrictions(
                    DeviceAdminReceiver.getComponentName(context), info.packageName);
                // Configured is true only when the app has at least one managed restriction set.
                holder.Configured = !configuration.isEmpty();
            }
            catch (final Exception exception)
            {/*
                 * The flags that could not be queried keep their defaults.
                 */
            }

            // Determine if app is a system app or user installed app
            holder.AppType = (info.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0
                ? "SYSAPP"
                : "APP";

            // If the app is enabled and not hidden and not suspended then it's
            // enabled.
            holder.Enabled = enabled && !hidden && !suspended;

            // Per app VPN flag as reported by the telledex VPN app
            holder.PerAppVPNEnabled = perAppVPNEnabledList.contains(info.packageName);

            // Software inventory
            returnValue.InstalledPackages.add(holder);
        }

        return returnValue;
    }
}
