package com.telledex.dpc;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.core.content.ContextCompat;

import com.telledex.dpc.receiver.PackageMonitorReceiver;
import com.telledex.dpc.receiver.ShutdownBroadcastReceiver;
import com.telledex.dpc.receiver.UserPresentBroadcastReceiver;

import org.tinylog.Logger;

/**
 * Kept running by the system while this app is device or profile owner (Android O and later). Since
 * receivers in the manifest no longer get implicit broadcasts there, it registers the package monitor,
 * shutdown and user present receivers for as long as it runs.
 */
public class DeviceAdminService extends android.app.admin.DeviceAdminService {

    private final BroadcastReceiver packageMonitorReceiver = new PackageMonitorReceiver();
    private final BroadcastReceiver shutdownReceiver = new ShutdownBroadcastReceiver();
    private final BroadcastReceiver userPresentReceiver = new UserPresentBroadcastReceiver();

    @Override
    public void onCreate() {
        super.onCreate();
        Logger.info("DeviceAdminService created: registering package monitor, shutdown and user present receivers.");
        IntentFilter packageFilter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
        packageFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        // Package broadcasts carry package: data URIs. Without this scheme the filter would match
        // none of them.
        packageFilter.addDataScheme("package");
        // These registrations last only while the service runs. Every receiver registered here
        // must be unregistered in onDestroy.
        ContextCompat.registerReceiver(this, packageMonitorReceiver, packageFilter, ContextCompat.RECEIVER_EXPORTED);
        ContextCompat.registerReceiver(this, shutdownReceiver, new IntentFilter(Intent.ACTION_SHUTDOWN), ContextCompat.RECEIVER_EXPORTED);
        ContextCompat.registerReceiver(this, userPresentReceiver, new IntentFilter(Intent.ACTION_USER_PRESENT), ContextCompat.RECEIVER_EXPORTED);
    }

    @Override
    public void onDestroy() {
        // Each receiver registered in onCreate is unregistered here, before super, so none
        // outlives the service.
        unregisterReceiver(packageMonitorReceiver);
        unregisterReceiver(shutdownReceiver);
        unregisterReceiver(userPresentReceiver);
        super.onDestroy();
    }
}
