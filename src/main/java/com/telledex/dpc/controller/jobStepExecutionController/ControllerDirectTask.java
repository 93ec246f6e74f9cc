/*
 * Runs direct device tasks named by a job step's Task string: "wipe" or "lock", both delegated to
 * DirectTaskLogic. For a wipe, a succeeded result is reported to the server before the wipe
 * starts, using the client certificate from the private key store and the stored server address.
 * Any other task yields UnknownJobstepDPC, and uninstall is not supported and throws.
 */
package com.telledex.dpc.controller.jobStepExecutionController;

import android.content.Context;

import com.telledex.dpc.common.PreferencesUtil;
import com.telledex.dpc.common.model.results.ControllerExecutionResult;
import com.telledex.dpc.controller.http.DataTransferController;
import com.telledex.dpc.controller.logic.CertificateInstallLogicPrivate;
import com.telledex.dpc.controller.logic.DirectTaskLogic;
import com.telledex.dpc.rest.DataTransferObjects.AndroidJobstepResult;
import com.telledex.dpc.rest.DataTransferObjects.Enums.ErrorCode;
import com.telledex.dpc.rest.DataTransferObjects.ExecutionResultContainer;
import com.telledex.dpc.rest.DataTransferObjects.JobStepInstanceAndroid;
import com.telledex.dpc.rest.DataTransferObjects.JobstepDirectTask;

import java.security.KeyStore;

import org.tinylog.Logger;

public class ControllerDirectTask extends AbstractController {
    public static final Class SUPPORTED_JOBSTEP_CLASS = JobstepDirectTask.class;

    /**
     * Both helpers are created on first use and then reused by later calls on the same controller.
     */
    private DirectTaskLogic directTaskLogic;
    private CertificateInstallLogicPrivate certificateInstallLogicPrivate;

    public ControllerDirectTask(Context context) {
        super(context);
    }

    /**
     * Reports the current job instance and job step ids, read from preferences, as succeeded; any
     * exception is logged and swallowed so that the wipe still proceeds.
     */
    private void sendExecutionResultForWipeJob() {
        try {
            if (certificateInstallLogicPrivate == null) {
                certificateInstallLogicPrivate = new CertificateInstallLogicPrivate(context);
            }

            final KeyStore.Entry certificate = certificateInstallLogicPrivate.loadClientCertEntryFromPrivateKeyStore();
            // Without a client certificate no report is sent, and the wipe still runs afterwards.
            if (certificate == null) {
                Logger.error("Execution result for wipe job cannot be sent because the client certificate is missing.");
                return;
            }

            final PreferencesUtil preferencesUtil = new PreferencesUtil(context);
            // The server address is passed as a supplier, so preferences are read each time the
            // supplier is called rather than once here.
            final DataTransferController dataTransferController = new DataTransferController(() -> preferencesUtil.get("server_address"), certificate);

            final ExecutionResultContainer result = new ExecutionResultContainer();
            result.JobInstanceId = preferencesUtil.get("CURRENT_JOBINSTANCE_ID");
            result.JobStepInstanceId = preferencesUtil.get("CURRENT_JOBSTEP_ID");
            // The result is marked succeeded before wipeDevice has run.
            result.IsSucceeded = true;

            dataTransferController.transferExecutionStateForWipeJob(result).executeForOkHttpResponse();
        } catch (Exception e) {
            Logger.error(e, "A problem occurred while trying to send the WipeJobResult.");
        }
    }

    @Override
    protected ControllerExecutionResult installJobStep(JobStepInstanceAndroid jobStep) {
        AndroidJobstepResult step = new AndroidJobstepResult();

        if (directTaskLogic == null) {
            directTaskLogic = new DirectTaskLogic(context, factory);
        }

        JobstepDirectTask jobstepDirectTask = ((JobstepDirectTask) castJobStepType(jobStep));
        String task = jobstepDirectTask.Task;
        // The match is exact and case-sensitive; a null Task makes the String switch throw
        // NullPointerException.
        switch (task) {
            case "wipe":
                // Reporting comes before wipeDevice, so the server hears of the result while the
                // device can still connect.
                sendExecutionResultForWipeJob();
                directTaskLogic.wipeDevice();
                step.ErrorCodeForStep = ErrorCode.OK;
                break;
            case "lock":
                directTaskLogic.lockScreen();
                step.ErrorCodeForStep = ErrorCode.OK;
                break;
            default:
                step.ErrorCodeForStep = ErrorCode.UnknownJobstepDPC;
        }
        // Example: Task "reboot" falls to default and is saved with UnknownJobstepDPC.
        return convertAndSaveResult(step, false);
    }

    @Override
    protected ControllerExecutionResult uninstallJobStep(JobStepInstanceAndroid jobStep) {
        throw new UnsupportedOperationException("uninstallJobStep not Implemented");
    }
}
