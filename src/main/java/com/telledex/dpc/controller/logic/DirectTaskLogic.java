/*
 * Offers two immediate device actions: locking the screen through the DevicePolicyManager taken
 * from the factory at construction, and starting a wipe by scheduling WipeWorker's periodic work
 * rather than wiping directly.
 */
package com.telledex.dpc.controller.logic;

import android.app.admin.DevicePolicyManager;
import android.content.Context;

import com.telledex.dpc.common.Factory;
import com.telledex.dpc.workers.WipeWorker;

import java.util.Timer;

public class DirectTaskLogic {

    private Context context;
    private Factory factory;
    private Timer timer;
    private DevicePolicyManager mDPM;

    public DirectTaskLogic(Context context, Factory factory){
        this.context = context;
        this.factory = factory;
        this.mDPM = factory.getDevicePolicyManager();
    }

    public void lockScreen(){
        mDPM.lockNow();
    }

    public void wipeDevice(){
        WipeWorker.initializeIndefinitePeriodicWipeWorker(context);
    }
}
