package com.telledex.dpc.util.rootcheck;

import android.content.Context;

import com.telledex.dpc.common.Factory;
import com.telledex.dpc.common.TestOptionsUtil;
import com.telledex.dpc.common.Util;
import com.google.android.gms.tasks.OnSuccessListener;

import org.tinylog.Logger;

/**
 * Util class used to do the (async) requests of the safetynet / play integrity api.
 */
public class RootCheckUtil {
    private RootCheckApis type = RootCheckApis.Unknown;
    private final Context context;
    private final Factory factory;
    private AbstractRootCheckBase usedRootCheckImpl;

    public RootCheckUtil(Context context)
    {
        this.context = context;
        this.factory = new Factory(context);
    }

    public RootCheckUtil(Context context, Factory factory)
    {
        this.context = context;
        this.factory = factory;
    }

    public void RequestRootCheck(RootCheckApis requestedRootCheckType, OnSuccessListener<AbstractRootCheckBase.RootCheckResult> rootCheckFinishedListener)
    {
        type = requestedRootCheckType;
        // Anything other than SafetyNet, including Unknown, selects Play Integrity.
        usedRootCheckImpl = (type == RootCheckApis.SafetyNet) ? new com.telledex.dpc.util.rootcheck.SafetyNetUtil(context) : new com.telledex.dpc.util.rootcheck.PlayIntegrityApiUtil(context);
        usedRootCheckImpl.requestRootCheckWithCustomListener(rootCheckFinishedListener);
    }

    /**
     * Requests the google RootCheck using play integrity or safetynet, chosen by the
     * test options or the server version.
     * @param rootCheckFinishedListener OnSuccessListener reference to be attached to the request
     */
    public void RequestRootCheck(OnSuccessListener<AbstractRootCheckBase.RootCheckResult> rootCheckFinishedListener)
    {
        TestOptionsUtil testOptions = factory.getTestOptionsUtil();

        // Test options take precedence over the server version; FORCE_SAFETYNET wins if both are
        // set.
        if (testOptions.isTestOptionEnabled(TestOptionsUtil.TEST_OPTIONS.FORCE_SAFETYNET)) {
            Logger.warn("Using safetynet as root check type because test option forced it.");
            usedRootCheckImpl = new SafetyNetUtil(context);
            type = RootCheckApis.SafetyNet;
        } else if (testOptions.isTestOptionEnabled(TestOptionsUtil.TEST_OPTIONS.FORCE_PLAY_INTEGRITY)) {
            Logger.warn("Using play integrity as root check type because test option forced");
            usedRootCheckImpl = new PlayIntegrityApiUtil(context);
            type = RootCheckApis.PlayIntegrity;
        } else {
            //Choose by server version: SafetyNet up to 22R2, PlayIntegrity above.
            if (factory.getUtil().getServerVersion() <= Util.SERVER_VERSION_22R2) {
                Logger.info("Using safetynet as root check type because server version is <= 22R2");
                usedRootCheckImpl = new SafetyNetUtil(context);
                type = RootCheckApis.SafetyNet;
            } else {
                Logger.info("Using play integrity as root check type because server version is > 22R2");
                usedRootCheckImpl = new PlayIntegrityApiUtil(context);
                type = RootCheckApis.PlayIntegrity;
            }
        }

        usedRootCheckImpl.requestRootCheckWithCustomListener(rootCheckFinishedListener);
    }

    /*
    * Sends the previously requested google root check to the server and waits for the reply
    * blocking the current thread.
    * @return true if the server returned a result,
    *         false if no result was returned or another error prevented the request from finishing.
    */
    public boolean sendResultsToServerBlocking()
    {
        // Throws a NullPointerException if no RequestRootCheck call has set an implementation yet.
        return usedRootCheckImpl.rootCheckResult.sendResultToServerBlocking(context);
    }

}
