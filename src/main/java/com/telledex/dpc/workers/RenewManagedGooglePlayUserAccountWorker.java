/*
 * Drives a resumable workflow that replaces the device's managed Google Play account: fetch a
 * token from the server, lift the account restrictions, remove the existing work accounts, add a
 * new one with the token, then restore the restrictions. The current step is stored under a
 * preferences key, so doWork polls it once per second for up to five minutes and dispatches to the
 * step for that state. A later run after Result.retry() resumes where the last one stopped.
 * Removal and addition are asynchronous: their callbacks advance the stored state, and the running
 * flags keep each call from being issued twice while pending.
 */
package com.telledex.dpc.workers;

import android.accounts.Account;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.UserManager;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.work.Data;
import androidx.work.ForegroundInfo;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.telledex.dpc.DeviceAdminReceiver;
import com.telledex.dpc.R;
import com.telledex.dpc.common.NotificationUtil;
import com.telledex.dpc.common.PreferencesUtil;
import com.telledex.dpc.common.Strings;
import com.telledex.dpc.controller.http.DataTransferController;
import com.telledex.dpc.controller.logic.CertificateInstallLogicPrivate;
import com.telledex.dpc.main.TelledexDPCApplication;
import com.telledex.dpc.util.DeviceAdminReceiverUtil;
import com.google.android.apps.work.dpcsupport.AndroidForWorkAccountSupport;
import com.google.android.apps.work.dpcsupport.WorkAccountAddedCallback;
import com.google.android.apps.work.dpcsupport.WorkAccountsRemovedCallback;
import com.google.common.base.Stopwatch;

import java.security.KeyStore;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.tinylog.Logger;

/**
 * This worker starts the process to change the currently selected managed Google Play account.
 * First it reads an authentication token from telledex to register with the google play services.
 * Then it disables the 'no account configuration' flag.
 * After that is it removes all known and accepted google play accounts to begin with an clean state.
 * After this step it adds the new managed google play account and sets the previously cleared flag again.
 */
public class RenewManagedGooglePlayUserAccountWorker extends Worker {

    public static final String TAG = "RenewManagedGooglePlayUserAccount";

    /**
     * Output-data key. A successful run stores an empty string under it and a failed run stores a
     * localized error message; getResult reads it back.
     */
    private static final String WORK_RESULT =
            "RenewManagedGooglePlayUserAccountWorker_Result";
    private TelledexDPCApplication mApplication;
    private PreferencesUtil mPrefsUtil;

    /**
     * True from the moment removeAllAndroidForWorkAccounts is called until either callback fires.
     * While it is true, the RemoveOldManagedGooglePlayAccounts step only logs, so the removal is
     * requested once per attempt. Both callbacks reset it, but only onSuccess moves the state on,
     * so after a failure the next loop pass issues the removal again.
     */
    private boolean mRemoveWorkAccountsRunning;
    private final WorkAccountsRemovedCallback removedCallback = new WorkAccountsRemovedCallback() {
        @Override
        public void onSuccess() {
            Logger.info("Removed all work accounts successfully!");
            // The state is saved before the flag is cleared, so the polling loop never sees the
            // old state together with a false flag and requests the removal a second time.
            setWorkerState(State.AddNewGoogleAccount);
            mRemoveWorkAccountsRunning = false;
        }

        @Override
        public void onFailure(@NonNull Error error) {
            Logger.error("Failed to removed all work accounts! Error: " + error.name());
            mRemoveWorkAccountsRunning = false;
        }
    };

    /**
     * Plays the same role as mRemoveWorkAccountsRunning for the AddNewGoogleAccount step. After
     * onFailure the state stays AddNewGoogleAccount, so the next pass adds the account again.
     */
    private boolean mAddWorkAccountsRunning;
    private final WorkAccountAddedCallback addAndroidForWorkAccount = new WorkAccountAddedCallback() {
        @Override
        public void onAccountReady(final Account workAccount,
                                   final String authenticationToken) {
            Logger.info("The NEW managed Google Play account was successfully added and can be used now.");
            setWorkerState(State.EnableAccountProtection);
            mAddWorkAccountsRunning = false;
        }

        @Override
        public void onFailure(@NonNull final Error error) {
            Logger.error("Error while adding managed Google Play account: {}", error.name());
            mAddWorkAccountsRunning = false;
        }
    };

    /**
     * Each new worker instance starts with both flags false. A run resumed in a remove or add
     * state therefore issues that call afresh instead of waiting on callbacks from an earlier
     * instance.
     */
    public RenewManagedGooglePlayUserAccountWorker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
        mRemoveWorkAccountsRunning = false;
        mAddWorkAccountsRunning = false;
    }

    /**
     * Builds a notification on the default channel and hands it to setForegroundAsync so the
     * worker runs in the foreground. It reads mApplication, so it only works after doWork has
     * assigned that field.
     */
    private void RegisterForegroundTaskAsync() {
        NotificationCompat.Builder builder = NotificationUtil.getNotificationBuilder(mApplication, NotificationUtil.Channel.DEFAULT);
        builder.setSmallIcon(R.drawable.logo_notification);
        builder.setContentTitle(getApplicationContext().getResources().getString(R.string.notification_RenewGoogleAcc));
        ForegroundInfo foregroundInfo = new ForegroundInfo(R.integer.notification_RenewGoogleManagedPlayAccount, builder.build());
        setForegroundAsync(foregroundInfo);
    }

    /**
     * Lifts DISALLOW_MODIFY_ACCOUNTS and re-enables management of the "com.google.work" account
     * type so the later steps can change work accounts. It returns null so the doWork loop
     * continues with RemoveOldManagedGooglePlayAccounts. On SecurityException it returns retry
     * with the state unchanged, so the next run starts here again. With a null DevicePolicyManager
     * the calls are skipped and the state still moves on.
     */
    private Result disableAccountProtection(TelledexDPCApplication mApplication, DevicePolicyManager mDevicePolicyManager) {
        if (mDevicePolicyManager != null) {
            try {
                mDevicePolicyManager.clearUserRestriction(DeviceAdminReceiver.getComponentName(mApplication), UserManager.DISALLOW_MODIFY_ACCOUNTS);
                mDevicePolicyManager.setAccountManagementDisabled(DeviceAdminReceiver.getComponentName(mApplication), "com.google.work", false);
            } catch (SecurityException e) {
                Logger.error(e, "Can not clear DISALLOW_MODIFY_ACCOUNTS flag.");
                Logger.info("could not disable account protection, retrying later...");
                return Result.retry();
            }
        }
        setWorkerState(State.RemoveOldManagedGooglePlayAccounts);
        return null;
    }

    /**
     * Restores both restrictions and, on success, records Finished and returns success with an
     * empty WORK_RESULT. On SecurityException it returns null and leaves the state at
     * EnableAccountProtection, so the doWork loop tries again on its next pass.
     */
    private Result enableAccountProtection(TelledexDPCApplication mApplication, DevicePolicyManager mDevicePolicyManager) {
        // set the flag again so google accounts cant be changed by the user
        if (mDevicePolicyManager != null) {
            try {
                DeviceAdminReceiverUtil.setUserRestriction(getApplicationContext(), mDevicePolicyManager, UserManager.DISALLOW_MODIFY_ACCOUNTS, true);
                mDevicePolicyManager.setAccountManagementDisabled(DeviceAdminReceiver.getComponentName(mApplication), "com.google.work", true);
            } catch (SecurityException e) {
                Logger.error(e, "Can reactivate DISALLOW_MODIFY_ACCOUNTS flag.");
                Logger.info("Could not enable account protection, retrying later...");
                return null;
            }
        }
        setWorkerState(State.Finished);
        Logger.info("*** finished RenewManagedGooglePlayUserAccountWorker workflow Successfully ***");
        return Result.success(new Data.Builder().putString(WORK_RESULT, "").build());
    }

    /**
     * Blocks on WorkManager and reads the WORK_RESULT text of the last WorkInfo listed for the
     * given unique work name. That is an empty string after success, the error message after a
     * failure, and null when that run set no such output. Throws when the list is empty or the
     * lookup fails.
     */
    public static String getResult(Context context, String workerName) throws Exception {
        Future<List<WorkInfo>> workInfos = WorkManager.getInstance(context)
                .getWorkInfosForUniqueWork(workerName);
        try {
            List<WorkInfo> workInfoList = workInfos.get();
            if (workInfoList.size() >= 1) {
                WorkInfo latestWorkerState = workInfoList.get(workInfoList.size() - 1);
                Data output = latestWorkerState.getOutputData();
                return output.getString(WORK_RESULT);
            }
        } catch (ExecutionException | InterruptedException e) {
            Logger.error(e, "Could not retrieve RenewManagedGooglePlayUserAccountWorker WorkInfo!");
        }
        throw new Exception("Could not get worker result");
    }

    /**
     * Maps the stored state to the step to run. A missing or blank value means a fresh start, and
     * Finished also restarts from RetrieveTokenFromServer, so a new run repeats the whole
     * workflow. State.valueOf throws IllegalArgumentException for a stored name that matches no
     * constant.
     */
    private State getWorkerState() {
        String stateRetrieved = mPrefsUtil.get("WORKER_STATE_MANAGED_ACCOUNT_FIX");
        if (stateRetrieved == null || Strings.isEmptyOrWhitespace(stateRetrieved)) {
            Logger.info("RenewManagedGooglePlayUserAccountWorker state was empty -> starting with retrieveTokenFromServer");
            return State.RetrieveTokenFromServer;
        } else {
            State currentState = State.valueOf(stateRetrieved);
            if (currentState.equals(State.Finished)) {
                Logger.info("RenewManagedGooglePlayUserAccountWorker state was finished -> restarting worker with retrieveTokenFromServer");
                return State.RetrieveTokenFromServer;
            }
            Logger.info("RenewManagedGooglePlayUserAccountWorker worker state is currently "+currentState.name());
            return currentState;
        }
    }

    private boolean isWorkerInState(State state){
        String stateRetrieved = mPrefsUtil.get("WORKER_STATE_MANAGED_ACCOUNT_FIX");
        boolean isInState = stateRetrieved.equals(state.name());
        if(isInState){
            Logger.info("RenewManagedGooglePlayUserAccountWorker is currently in STATE: "+state.name());
        }
        return isInState;
    }

    /**
     * Blocks on the first value from the server observable. A blank token ends the workflow: the
     * state is cleared and failure with an error message is returned. Any exception returns retry
     * with the state still RetrieveTokenFromServer. On success it returns null so the loop
     * continues with DisableAccountProtection, and it stores the token for the AddNewGoogleAccount
     * step.
     */
    private Result retrieveTokenFromServer(DataTransferController controller) {
        try {

            String token = controller.getNewManagedGooglePlayAccountRequest().getStringObservable().blockingFirst();
            if (token == null || Strings.isEmptyOrWhitespace(token)) {
                Logger.error("Could not retrieve new managed google play token, job finishes without changing the managed play account. Check the telledex server log for details, probably the ad-sync user is not synced.");
                Logger.warn("*** finished RenewManagedGooglePlayUserAccountWorker workflow with an Error ***");
                Data outputData = new Data.Builder().
                        putString(
                                WORK_RESULT,
                                 getApplicationContext().getResources().getString(R.string.error_message_RenewGoogleAcc))
                        .build();
                mPrefsUtil.save("WORKER_STATE_MANAGED_ACCOUNT_FIX", "");
                return Result.failure(outputData);
            }
            setWorkerState(State.DisableAccountProtection);
            Logger.info("New managed Google Play account token retrieved.");
            mPrefsUtil.save("managed_google_play_authentication_token", token);
        } catch (Exception e) {
            Logger.error("Error while trying to retrieve token from server. Maybe server is not running? -> " + e.getMessage());
            return Result.retry();
        }
        return null;
    }

    /**
     * Every transition goes through the preferences store rather than a field, so progress
     * survives the worker being stopped and rerun.
     */
    private void setWorkerState(State state){
        Logger.info("RenewManagedGooglePlayUserAccountWorker set now in STATE: "+state.name());
        mPrefsUtil.save("WORKER_STATE_MANAGED_ACCOUNT_FIX", state.name());
    }

    @NonNull
    @Override
    public Result doWork() {
        // Stays null while a step wants the loop to continue; the first non-null step result ends
        // doWork.
        Result workerResult = null;
        Logger.info("*** starting RenewManagedGooglePlayUserAccountWorker doWork() ***");
        mApplication = (TelledexDPCApplication) getApplicationContext();
        DevicePolicyManager mDevicePolicyManager = (DevicePolicyManager) mApplication.getSystemService(Context.DEVICE_POLICY_SERVICE);
        AndroidForWorkAccountSupport mAndroidForWorkAccountSupport = new AndroidForWorkAccountSupport(mApplication, new ComponentName(mApplication, DeviceAdminReceiver.class));

        KeyStore.Entry clientCertEntryFromPrivateKeyStore = new CertificateInstallLogicPrivate(mApplication.getApplicationContext())
                .loadClientCertEntryFromPrivateKeyStore();
        mPrefsUtil = new PreferencesUtil(mApplication);
        DataTransferController dataTransferController = new DataTransferController(() -> mPrefsUtil.get("server_address"), clientCertEntryFromPrivateKeyStore);

        int count = 0;
        final Stopwatch exec = Stopwatch.createStarted();
        // Each run polls for at most five minutes, with one pass per second plus the time the step
        // takes. If no final result comes in that time, the run ends below in retry or failure,
        // and the stored state carries over.
        while (exec.elapsed(TimeUnit.MINUTES) < 5) {
            count++;
            State workerState = getWorkerState();
            switch (workerState){
                case RetrieveTokenFromServer:
                    workerResult = retrieveTokenFromServer(dataTransferController);
                    break;
                case DisableAccountProtection:
                    workerResult = disableAccountProtection(mApplication, mDevicePolicyManager);
                    break;
                case RemoveOldManagedGooglePlayAccounts:
                    if(!mRemoveWorkAccountsRunning){
                        mRemoveWorkAccountsRunning = true;
                        mAndroidForWorkAccountSupport.removeAllAndroidForWorkAccounts(removedCallback);
                    }else{
                        Logger.info("RenewManagedGooglePlayUserAccountWorker: removing old androidForWork accounts still running ...");
                    }
                    break;
                case AddNewGoogleAccount:
                    if(!mAddWorkAccountsRunning){
                        mAddWorkAccountsRunning = true;
                        String authenticationTokenRetrieved = mPrefsUtil.get("managed_google_play_authentication_token");
                        // Only the part before the first ';' is passed to the library. The limit
                        // -1 keeps empty fields, so "abc;xyz" yields "abc", and an empty stored
                        // token yields a single empty string, which takes the abort branch.
                        String[] splittedToken = authenticationTokenRetrieved.split(";", -1);
                        if (!splittedToken[0].isEmpty()) {
                            mAndroidForWorkAccountSupport.addAndroidForWorkAccount(splittedToken[0], addAndroidForWorkAccount);
                        } else {
                            Logger.info("No authentication token retrieved. Aborting process.");
                            // On abort the restrictions are restored first and its return value is
                            // ignored. The state is then cleared, so the next run starts from the
                            // token request.
                            enableAccountProtection(mApplication, mDevicePolicyManager);
                            mPrefsUtil.save("WORKER_STATE_MANAGED_ACCOUNT_FIX", "");
                            Data outputData = new Data.Builder().
                                    putString(
                                            WORK_RESULT,
                                             getApplicationContext().getResources().getString(R.string.error_message_RenewGoogleAcc))
                                    .build();
                            return Result.failure(outputData);
                        }
                    }else{
                        Logger.info("RenewManagedGooglePlayUserAccountWorker: adding new androidForWork account still running ...");
                    }
                    break;
                case EnableAccountProtection:
                    workerResult = enableAccountProtection(mApplication, mDevicePolicyManager);
                    break;
                default:
                    setWorkerState(State.RetrieveTokenFromServer);
                    break;
            }
            if(workerResult != null){
                return workerResult;
            }
            try {
                // Spaces the polls one second apart, giving the asynchronous callbacks time to
                // update the stored state.
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        // Chooses the outcome from the number of loop passes. Up to 500 passes ends in retry, so
        // WorkManager reruns the worker and it resumes from the stored state; beyond that it fails
        // with the error message.
        if(count <= 500){
            return Result.retry();
        }else{
            Logger.error("The account could not be added after 500 retries... Aborting process.");
            Data outputData = new Data.Builder().
                    putString(
                            WORK_RESULT,
                             getApplicationContext().getResources().getString(R.string.error_message_RenewGoogleAcc))
                    .build();
            return Result.failure(outputData);
        }
    }

    /**
     * Workflow steps in execution order. Their names are what is stored in preferences, so
     * renaming a constant makes previously saved states unreadable by valueOf.
     */
    private enum State {
        RetrieveTokenFromServer,
        DisableAccountProtection,
        RemoveOldManagedGooglePlayAccounts,
        AddNewGoogleAccount,
        EnableAccountProtection,
        Finished
    }

        public static class WorkerNotFinishedException extends Exception {
        }

}
