package com.telledex.dpc.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.UserHandle;
import android.os.UserManager;

import com.telledex.dpc.R;
import com.telledex.dpc.common.NotificationUtil;
import com.telledex.dpc.controller.constants.NotificationEnum;

import org.tinylog.Logger;

/**
 * Bound across users (by the profile owner instance of this app, after its user was unlocked) in the
 * user where this app is device owner.
 */
public class DeviceOwnerService extends Service {

    /**
     * Runs on a binder thread for each cross-user call. userHandle arrives as null when the caller
     * passed none, because the Stub reads a 0 flag as null.
     */
    private final IDeviceOwnerService.Stub binder = new IDeviceOwnerService.Stub() {
        @Override
        public void notifyUserIsUnlocked(UserHandle userHandle) {
            // The user's serial number is logged and shown in the notification text.
            long serialNumber = ((UserManager) getSystemService(Context.USER_SERVICE)).getSerialNumberForUser(userHandle);
            Logger.info("User " + serialNumber + " is unlocked.");
            NotificationUtil.showNotification(DeviceOwnerService.this, getString(R.string.notification_user_unlocked_title),
                    getString(R.string.notification_user_unlocked_text, String.valueOf(serialNumber)), NotificationEnum.USER_IS_UNLOCKED);
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
}
