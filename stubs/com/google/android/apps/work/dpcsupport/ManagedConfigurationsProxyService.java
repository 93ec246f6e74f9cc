/*
 * Part of Google's DPC support library (dpcsupport), written from its callers: the bound service
 * through which the Play Store sends managed configurations to ManagedConfigurationsProxyHandler.
 */
package com.google.android.apps.work.dpcsupport;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.Messenger;

public class ManagedConfigurationsProxyService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return new Messenger(new ManagedConfigurationsProxyHandler(getApplicationContext())).getBinder();
    }
}
