package com.telledex.dpc.services;

import android.app.Service;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.UserHandle;

import com.telledex.dpc.DeviceAdminReceiver;

import java.util.function.Function;

import org.tinylog.Logger;

/**
 * Binds a service of this app in another user (device owner and profile owner of one organization),
 * makes one call on its interface and unbinds again.
 *
 * @param <T> the interface of the bound service
 */
public class BindDeviceAdminServiceHelper<T> {

    /**
     * The call to make on the bound service.
     */
    public interface OnServiceConnectedListener<T> {
        void onServiceConnected(T service) throws RemoteException;
    }

    private final Context context;
    private final Class<? extends Service> serviceClass;
    private final Function<IBinder, T> asInterface;
    private final UserHandle targetUser;

    public BindDeviceAdminServiceHelper(Context context, Class<? extends Service> serviceClass,
                                        Function<IBinder, T> asInterface, UserHandle targetUser) {
        this.context = context;
        this.serviceClass = serviceClass;
        this.asInterface = asInterface;
        this.targetUser = targetUser;
    }

    /**
     * Returns only whether the bind was accepted. The call itself runs later in
     * onServiceConnected, so its outcome is not reported here.
     */
    public boolean crossUserCall(OnServiceConnectedListener<T> call) {
        ServiceConnection connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                try {
                    call.onServiceConnected(asInterface.apply(binder));
                } catch (RemoteException e) {
                    Logger.error(e, "Cross user call to " + name + " failed.");
                } finally {
                    // Unbinds after the single call whether it returned or threw. Exceptions other
                    // than RemoteException still propagate after unbinding.
                    context.unbindService(this);
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        };
        DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        boolean bound = dpm.bindDeviceAdminServiceAsUser(DeviceAdminReceiver.getComponentName(context),
                new Intent(context, serviceClass), connection, Context.BIND_AUTO_CREATE, targetUser);
        // When the bind is refused the connection is never called, so there is nothing to unbind.
        if (!bound) {
            Logger.error("Could not bind " + serviceClass.getSimpleName() + " of user " + targetUser);
        }
        return bound;
    }
}
