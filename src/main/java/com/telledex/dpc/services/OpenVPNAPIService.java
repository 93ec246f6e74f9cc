package com.telledex.dpc.services;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.IBinder;
import android.os.RemoteException;

import com.telledex.dpc.common.Factory;
import com.telledex.dpc.exceptions.EnvironmentException;
import com.telledex.dpc.rest.DataTransferObjects.AndroidAppNetworkingConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.tinylog.Logger;

/**
 * Connection to the API service of the VPN app com.telledex.vpn: its OpenVPN profiles and the apps
 * whose traffic goes through a profile (per-app VPN). Bound on creation, unbound by {@link #close()}.
 * Creating it fails with an {@link EnvironmentException} when the VPN app is not installed or its
 * service can't be bound.
 */
public class OpenVPNAPIService implements AutoCloseable {

    private static final String VPN_PACKAGE = "com.telledex.vpn";
    private static final int BIND_TIMEOUT_SECONDS = 10;

    private final Context context;
    /**
     * Counted down on the first connection only. The constructor waits on it for at most
     * BIND_TIMEOUT_SECONDS.
     */
    private final CountDownLatch connected = new CountDownLatch(1);
    /**
     * Written on the callback thread and read on the caller's thread, hence volatile. It is null
     * after a disconnect until the service connects again.
     */
    private volatile IOpenVPNAPIService service;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            service = IOpenVPNAPIService.Stub.asInterface(binder);
            connected.countDown();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // A later reconnect calls onServiceConnected again and sets the service anew. The
            // latch is already at zero by then.
            service = null;
        }
    };

    public OpenVPNAPIService(Context context, Factory factory) throws EnvironmentException {
        this.context = context;
        // Checked before binding, so a missing app gets its own message instead of a bind timeout.
        if (!factory.getAppsUtil().isPackageInstalled(VPN_PACKAGE)) {
            throw new EnvironmentException("The VPN app " + VPN_PACKAGE + " is not installed.");
        }
        // The action is DESCRIPTOR, and setPackage makes the intent explicit, which bindService
        // requires for service intents.
        Intent intent = new Intent(IOpenVPNAPIService.Stub.DESCRIPTOR).setPackage(VPN_PACKAGE);
        boolean bound;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // callbacks on an own thread, so the caller may wait for them on any thread (below Q: not on the main thread)
            Executor executor = Executors.newSingleThreadExecutor();
            bound = context.bindService(intent, Context.BIND_AUTO_CREATE, executor, connection);
        } else {
            bound = context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
        }
        try {
            // Either bindService refused, or no connection came within 10 seconds. Both end in
            // close(), which tolerates a binding that never registered.
            if (!bound || !connected.await(BIND_TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
                close();
                throw new EnvironmentException("The service of the VPN app " + VPN_PACKAGE + " could not be bound.");
            }
        } catch (InterruptedException e) {
            close();
            // Restores the interrupt flag so code further up still sees the interruption.
            Thread.currentThread().interrupt();
            throw new EnvironmentException("Binding the service of the VPN app was interrupted.");
        }
    }

    public boolean isAtLeastOneOpenVPNProfileConfigured() throws EnvironmentException {
        try {
            List<String> profiles = service.getProfiles();
            // A null list and an empty list both count as no profile.
            return profiles != null && !profiles.isEmpty();
        } catch (RemoteException e) {
            throw new EnvironmentException("Could not read the VPN profiles: " + e.getMessage());
        }
    }

    public List<String> getPerAppVPNApps() throws EnvironmentException {
        try {
            List<String> apps = service.getPerAppVPNApps();
            // A null list from the VPN app becomes an empty, modifiable list.
            return apps != null ? apps : new ArrayList<>();
        } catch (RemoteException e) {
            throw new EnvironmentException("Could not read the per-app VPN apps: " + e.getMessage());
        }
    }

    /**
     * An app with per-app VPN enabled is allowed to use the profile its configuration names; any other
     * app of the list is removed from the VPN.
     */
    public void alterVPNAllowedEntries(ArrayList<AndroidAppNetworkingConfig> configs) throws EnvironmentException {
        // The first RemoteException stops the loop. Entries handled before it stay changed, and
        // the rest are not applied.
        try {
            for (AndroidAppNetworkingConfig config : configs) {
                if (config.PerAppVpn != null && config.PerAppVpn.Enabled) {
                    Logger.info("Per-app VPN profile " + config.PerAppVpn.ProfileID + " for " + config.PackageName);
                    service.addAllowedApp(config.PerAppVpn.ProfileID, config.PackageName);
                } else {
                    Logger.info("No per-app VPN for " + config.PackageName);
                    service.removeAllowedApp(config.PackageName);
                }
            }
        } catch (RemoteException e) {
            throw new EnvironmentException("Could not alter the per-app VPN entries: " + e.getMessage());
        }
    }

    public void removeAllVPNAllowedEntriesForApps(List<String> packageNames) throws EnvironmentException {
        try {
            for (String packageName : packageNames) {
                // As in alterVPNAllowedEntries, a RemoteException leaves the remaining packages
                // untouched.
                service.removeAllowedApp(packageName);
            }
        } catch (RemoteException e) {
            throw new EnvironmentException("Could not remove the per-app VPN entries: " + e.getMessage());
        }
    }

    @Override
    public void close() {
        try {
            // unbindService throws IllegalArgumentException for a connection that is not
            // registered, for example on a second close(). It is logged and ignored, so close()
            // may be called repeatedly.
            context.unbindService(connection);
        } catch (IllegalArgumentException e) {
            Logger.debug("VPN service was not bound.");
        }
    }
}
