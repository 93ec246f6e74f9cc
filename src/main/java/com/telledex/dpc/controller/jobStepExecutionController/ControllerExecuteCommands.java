package com.telledex.dpc.controller.jobStepExecutionController;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.DownloadManager;
import android.app.WallpaperManager;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.webkit.URLUtil;

import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.androidnetworking.common.ANResponse;
import com.telledex.dpc.common.GsonUtil;
import com.telledex.dpc.common.IPreferencesUtil;
import com.telledex.dpc.common.NotificationUtil;
import com.telledex.dpc.common.Strings;
import com.telledex.dpc.common.model.results.ControllerExecutionResult;
import com.telledex.dpc.controller.constants.NotificationEnum;
import com.telledex.dpc.controller.jobStepExecutionController.ExecuteCommands.DeleteAccountCommand;
import com.telledex.dpc.controller.jobStepExecutionController.ExecuteCommands.DownloadFileCommand;
import com.telledex.dpc.controller.jobStepExecutionController.ExecuteCommands.DownloadFileCommandRequestData;
import com.telledex.dpc.controller.jobStepExecutionController.ExecuteCommands.EnableSystemAppCommand;
import com.telledex.dpc.controller.jobStepExecutionController.ExecuteCommands.GenericCommand;
import com.telledex.dpc.controller.jobStepExecutionController.ExecuteCommands.ImproveLocationAccuracyCommand;
import com.telledex.dpc.controller.jobStepExecutionController.ExecuteCommands.IntentActionCommand;
import com.telledex.dpc.controller.jobStepExecutionController.ExecuteCommands.NotificationCommand;
import com.telledex.dpc.controller.jobStepExecutionController.ExecuteCommands.NotificationCommandRequestData;
import com.telledex.dpc.controller.jobStepExecutionController.ExecuteCommands.SetCrossProfilePackagesCommand;
import com.telledex.dpc.controller.jobStepExecutionController.ExecuteCommands.SetDefaultDialerApplicationCommand;
import com.telledex.dpc.controller.jobStepExecutionController.ExecuteCommands.SetTestOptionCommand;
import com.telledex.dpc.controller.jobStepExecutionController.ExecuteCommands.SetWallpaperCommand;
import com.telledex.dpc.controller.jobStepExecutionController.ExecuteCommands.WallpaperCommandData;
import com.telledex.dpc.controller.jobStepExecutionController.executeCommandsImpl.IntentCommandImpl;
import com.telledex.dpc.controller.jobStepExecutionController.executeCommandsImpl.LocationCommandsImpl;
import com.telledex.dpc.controller.jobStepExecutionController.executeCommandsImpl.RestorePlayStoreCommandImpl;
import com.telledex.dpc.rest.DataTransferObjects.AndroidJobstepResult;
import com.telledex.dpc.rest.DataTransferObjects.Enums.ErrorCode;
import com.telledex.dpc.rest.DataTransferObjects.JobStepInstanceAndroid;
import com.telledex.dpc.rest.DataTransferObjects.JobstepExecuteCommand;
import com.telledex.dpc.workers.RestartDeviceWorker;
import com.google.common.hash.Hashing;
import com.google.common.io.Files;
import com.rx2androidnetworking.Rx2AndroidNetworking;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.TimeUnit;

import okhttp3.Response;

import org.tinylog.Logger;

/**
 * Runs the command that a JobstepExecuteCommand carries in its Payload, a JSON object
 * {"ExecutorRequestID", "Platform", "RequestType", "RequestData"}. RequestType selects the request
 * class of ExecuteCommands that the payload is read into.
 */
public class ControllerExecuteCommands extends AbstractController {
    public static final Class SUPPORTED_JOBSTEP_CLASS = JobstepExecuteCommand.class;

    public ControllerExecuteCommands(Context context) {
        super(context);
    }

    @Override
    protected ControllerExecutionResult installJobStep(JobStepInstanceAndroid jobStep) {
        String payload = ((JobstepExecuteCommand) castJobStepType(jobStep)).Payload;
        AndroidJobstepResult result = new AndroidJobstepResult();
        result.ErrorCodeForStep = ErrorCode.OK;
        // Passed on for a failed result: whether the step is retried, and whether that retry
        // leaves the error counter alone.
        boolean retriable = false;
        boolean ignoreErrorCounterOnRetry = false;

        try {
            // The payload is read twice: once into GenericCommand only for RequestType, then into
            // the class that the type selects. String.valueOf turns a missing RequestType into
            // "null", which ends in the default branch instead of throwing in the switch.
            String requestType = String.valueOf(GsonUtil.fromJson(payload, GenericCommand.class).RequestType);
            Logger.info("Executing command '{}'", requestType);
            switch (requestType) {
                case "DeleteAccount":
                    deleteAccount(result, GsonUtil.fromJson(payload, DeleteAccountCommand.class).RequestData.Email);
                    break;
                case "DownloadFile":
                    // A download still running fails the step as retriable until it ends.
                    retriable = ignoreErrorCounterOnRetry = downloadFile(result, GsonUtil.fromJson(payload, DownloadFileCommand.class).RequestData);
                    break;
                case "EnableSystemApp":
                    factory.getDevicePolicyManager().enableSystemApp(factory.getAdminComponentName(),
                            GsonUtil.fromJson(payload, EnableSystemAppCommand.class).RequestData.Packagename);
                    break;
                case "ImproveLocationAccuracy": {
                    LocationCommandsImpl.LocationResultContainer container = new LocationCommandsImpl(context, factory)
                            .improveLocationAccuracy(result, GsonUtil.fromJson(payload, ImproveLocationAccuracyCommand.class).RequestData);
                    retriable = container.isRetryable;
                    ignoreErrorCounterOnRetry = container.ignoreErrorCounterOnRetry;
                    break;
                }
                case "GetLocation": {
                    LocationCommandsImpl.LocationResultContainer container = new LocationCommandsImpl(context, factory).getLocation(result);
                    retriable = container.isRetryable;
                    ignoreErrorCounterOnRetry = container.ignoreErrorCounterOnRetry;
                    break;
                }
                case "IntentAction":
                    IntentCommandImpl.executeIntentAction(result, GsonUtil.fromJson(payload, IntentActionCommand.class).RequestData, context);
                    break;
                case "Notification": {
                    NotificationCommandRequestData data = GsonUtil.fromJson(payload, NotificationCommand.class).RequestData;
                    NotificationUtil.showNotification(context, data.Title, data.Message, NotificationEnum.SHOW_NOTIFICATION_COMMAND);
                    break;
                }
                case "SetCrossProfilePackages":
                    // A too-old Android version is reported as an UnsupportedOperation result
                    // rather than thrown, and the step is not marked retriable.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                        setUnsupported(result, requestType, "Android 11");
                    } else {
                        factory.getDevicePolicyManager().setCrossProfilePackages(factory.getAdminComponentName(),
                                new HashSet<>(Arrays.asList(GsonUtil.fromJson(payload, SetCrossProfilePackagesCommand.class).RequestData.packageNames)));
                    }
                    break;
                case "SetDefaultDialerApplication":
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                        setUnsupported(result, requestType, "Android 14");
                    } else {
                        factory.getDevicePolicyManager().setDefaultDialerApplication(
                                GsonUtil.fromJson(payload, SetDefaultDialerApplicationCommand.class).RequestData.Packagename);
                    }
                    break;
                case "SetWallpaper":
                    setWallpaper(result, GsonUtil.fromJson(payload, SetWallpaperCommand.class).RequestData);
                    break;
                case "SetTestOption":
                    setTestOptions(GsonUtil.fromJson(payload, SetTestOptionCommand.class).RequestData.TestOptions);
                    break;
                case "RestorePlayStore":
                    RestorePlayStoreCommandImpl.execute(result, context);
                    break;
                case "RestartDevice":
                    // The worker reboots; the result of this step is sent after the restart.
                    WorkManager.getInstance(context).enqueueUniqueWork(RestartDeviceWorker.TAG, ExistingWorkPolicy.KEEP,
                            new OneTimeWorkRequest.Builder(RestartDeviceWorker.class).addTag(RestartDeviceWorker.TAG).build());
                    break;
                default:
                    result.ErrorCodeForStep = ErrorCode.UnknownTask;
                    result.DetailedError = "Unknown command: " + requestType;
            }
        } catch (Exception ex) {
            Logger.error(ex, "Command of job step {} failed.", jobStep.JobStepId);
            result.ErrorCodeForStep = ErrorCode.JobHasFailedSteps;
            result.DetailedError = "Command failed: " + ex;
        }

        return convertAndSaveResult(result, false, retriable, ignoreErrorCounterOnRetry);
    }

    @Override
    protected ControllerExecutionResult uninstallJobStep(JobStepInstanceAndroid jobStep) {
        // Commands cannot be undone.
        throw new UnsupportedOperationException("uninstallJobStep not Implemented");
    }

    private void setUnsupported(AndroidJobstepResult result, String requestType, String androidVersion) {
        result.ErrorCodeForStep = ErrorCode.UnsupportedOperation;
        result.DetailedError = "The command " + requestType + " requires " + androidVersion + ".";
    }

    /**
     * Removes every account with the given name, whatever its type.
     */
    private void deleteAccount(AndroidJobstepResult result, String email) throws Exception {
        AccountManager accountManager = AccountManager.get(context);
        int removed = 0;
        int failed = 0;
        for (Account account : accountManager.getAccounts()) {
            // Names are compared ignoring case, so a null email matches nothing and ends as "No
            // account found". A removal that does not answer within 60 seconds throws, which fails
            // the whole command and leaves the remaining accounts untried.
            if (account.name.equalsIgnoreCase(email)) {
                // Blocks until the authenticator answers; this runs on the job step worker's thread.
                if (accountManager.removeAccount(account, null, null, null).getResult(60, TimeUnit.SECONDS)
                        .getBoolean(AccountManager.KEY_BOOLEAN_RESULT, false)) {
                    removed++;
                } else {
                    failed++;
                }
            }
        }
        // Failures are checked first, so a partial removal reports the number of accounts that
        // could not be removed.
        if (failed > 0) {
            result.ErrorCodeForStep = ErrorCode.JobHasFailedSteps;
            result.DetailedError = "Could not remove " + failed + " account(s) for " + email;
            return;
        }
        if (removed == 0) {
            result.ErrorCodeForStep = ErrorCode.JobHasFailedSteps;
            result.DetailedError = "No account found for " + email;
        }
    }

    /**
     * Hands the download to the DownloadManager on the first run of the current job step worker
     * and checks it on the retries of the same worker. A finished file must have the given SHA256.
     *
     * @return true while the download is still pending
     */
    private boolean downloadFile(AndroidJobstepResult result, DownloadFileCommandRequestData data) {
        IPreferencesUtil preferencesUtil = factory.getPreferencesUtil();
        DownloadManager downloadManager = factory.getDownloadManager();
        String workerId = preferencesUtil.get("CURRENT_JOBSTEP_EXECUTOR_WORKER_ID");

        // A worker ID that differs from the stored one means a new run: the download is enqueued
        // and its stored ID replaced. A retry by the same worker only checks the download that
        // worker already started.
        if (!workerId.equals(preferencesUtil.get("CURRENT_DOWNLOAD_COMMAND_JOBSTEP_EXECUTOR_WORKER_ID"))) {
            // isNetworkUrl accepts only http and https URLs and is false for null.
            if (!URLUtil.isNetworkUrl(data.URL)) {
                result.ErrorCodeForStep = ErrorCode.MalformedDownloadUrl;
                result.DetailedError = "Invalid download URL: " + data.URL;
                return false;
            }
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(data.URL))
                    .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, URLUtil.guessFileName(data.URL, null, null))
                    .setNotificationVisibility(data.ShowDownloadStatusAndFinishNotification
                            ? DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED
                            : DownloadManager.Request.VISIBILITY_HIDDEN);
            // The download ID is stored before the worker ID. If the run stops between the two
            // saves, the next run enqueues again instead of checking an old ID.
            preferencesUtil.saveLong("CURRENT_DOWNLOAD_COMMAND_DOWNLOAD_MANAGER_ID", downloadManager.enqueue(request));
            preferencesUtil.save("CURRENT_DOWNLOAD_COMMAND_JOBSTEP_EXECUTOR_WORKER_ID", workerId);
            Logger.info("Download of {} started.", data.URL);
        }

        long downloadId = preferencesUtil.getLong("CURRENT_DOWNLOAD_COMMAND_DOWNLOAD_MANAGER_ID");
        // Starting from FAILED makes a download ID that the DownloadManager no longer lists count
        // as failed, not as pending.
        int status = DownloadManager.STATUS_FAILED;
        String localUri = null;
        try (Cursor cursor = downloadManager.query(new DownloadManager.Query().setFilterById(downloadId))) {
            if (cursor != null && cursor.moveToFirst()) {
                status = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));
                localUri = cursor.getString(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_LOCAL_URI));
            }
        }

        // The failure code is set first, and only the success branch resets it to OK.
        result.ErrorCodeForStep = ErrorCode.JobHasFailedSteps;
        if (status == DownloadManager.STATUS_FAILED) {
            result.DetailedError = "Download of " + data.URL + " failed.";
        } else if (status != DownloadManager.STATUS_SUCCESSFUL) {
            result.DetailedError = "Download of " + data.URL + " has not finished yet.";
            return true;
        } else if (!hasSha256(new File(Uri.parse(localUri).getPath()), data.SHA256)) {
            result.DetailedError = "The SHA256 of the downloaded file does not match " + data.SHA256;
            // remove also deletes the downloaded file, so a file that does not match is not left
            // in Downloads.
            downloadManager.remove(downloadId);
        } else {
            result.ErrorCodeForStep = ErrorCode.OK;
            result.SuccessMessage = "File downloaded to " + localUri;
        }
        return false;
    }

    /**
     * Downloads the image with the app's HTTP client and sets it for the chosen screens.
     */
    private void setWallpaper(AndroidJobstepResult result, WallpaperCommandData data) throws Exception {
        // The request runs synchronously on the calling thread.
        ANResponse<Response> response = Rx2AndroidNetworking.get(data.URL).build().executeForOkHttpResponse();
        if (!response.isSuccess()) {
            result.ErrorCodeForStep = ErrorCode.JobHasFailedSteps;
            result.DetailedError = "Wallpaper could not be downloaded: " + response.getError().getErrorDetail();
            return;
        }
        byte[] image;
        // The whole image is read into memory, and closing the response releases the connection.
        try (Response okHttpResponse = response.getOkHttpResponse()) {
            image = okHttpResponse.body().bytes();
        }
        // A blank SHA256 skips the check. Guava prints the hash in lowercase hex, so the
        // comparison ignores case.
        if (!Strings.isEmptyOrWhitespace(data.SHA256) && !Hashing.sha256().hashBytes(image).toString().equalsIgnoreCase(data.SHA256.trim())) {
            result.ErrorCodeForStep = ErrorCode.JobHasFailedSteps;
            result.DetailedError = "The SHA256 of the wallpaper does not match " + data.SHA256;
            return;
        }
        // Both flags true gives FLAG_SYSTEM | FLAG_LOCK, so a single call sets both screens.
        int which = (data.Homescreen ? WallpaperManager.FLAG_SYSTEM : 0) | (data.Lockscreen ? WallpaperManager.FLAG_LOCK : 0);
        // A null crop hint uses the whole image, and true allows the wallpaper to be backed up.
        WallpaperManager.getInstance(context).setStream(new ByteArrayInputStream(image), null, true, which);
    }

    /**
     * Replaces the test options the server set (read by TestOptionsUtil) with the comma or
     * semicolon separated names given; an empty text removes them all.
     */
    private void setTestOptions(String testOptions) {
        HashSet<String> options = new HashSet<>();
        // For example, " a; b,,a " becomes {"a", "b"}: blank parts are dropped and duplicates
        // collapse. A null or blank text saves an empty set.
        for (String option : Strings.isEmptyOrWhitespace(testOptions) ? new String[0] : testOptions.split("[,;]")) {
            if (!Strings.isEmptyOrWhitespace(option)) {
                options.add(option.trim());
            }
        }
        factory.getPreferencesUtil().saveStringSet("TEST_OPTIONS", options);
    }

    private static boolean hasSha256(File file, String sha256) {
        try {
            // A blank expected hash accepts any file, and a file that cannot be read counts as a
            // mismatch.
            return Strings.isEmptyOrWhitespace(sha256) || Files.asByteSource(file).hash(Hashing.sha256()).toString().equalsIgnoreCase(sha256.trim());
        } catch (Exception e) {
            Logger.error(e, "Could not read {}", file);
            return false;
        }
    }
}
