/*
 * Runs the hardware-inventory job step. It collects inventory data, performs a device root check,
 * and bases the step's outcome on whether the root-check result reached the server. installJobStep
 * requests the check asynchronously through RootCheckUtil; the callbacks write into the shared
 * field resultRootCheck, and BusyWaitForResult polls that field until it is set or a minute
 * passes. Play Integrity is tried first when the server version is above SERVER_VERSION_22R2 or
 * reported as 0. SafetyNet is the fallback when no Google token came back. Test options can force
 * either variant, and forcing both fails the step at once.
 */
package com.telledex.dpc.controller.jobStepExecutionController;

import android.content.Context;

import com.telledex.dpc.common.TestOptionsUtil;
import com.telledex.dpc.common.Util;
import com.telledex.dpc.common.model.results.ControllerExecutionResult;
import com.telledex.dpc.controller.logic.HardwareInventoryLogic;
import com.telledex.dpc.rest.DataTransferObjects.AndroidHardwareInventory;
import com.telledex.dpc.rest.DataTransferObjects.AndroidJobstepResult;
import com.telledex.dpc.rest.DataTransferObjects.Enums.ErrorCode;
import com.telledex.dpc.rest.DataTransferObjects.JobStepInstanceAndroid;
import com.telledex.dpc.rest.DataTransferObjects.JobstepHardwareInventory;
import com.telledex.dpc.util.rootcheck.AbstractRootCheckBase;
import com.telledex.dpc.util.rootcheck.RootCheckApis;
import com.telledex.dpc.util.rootcheck.RootCheckUtil;
import com.telledex.dpc.workers.CheckComplianceWorker;

import org.tinylog.Logger;

public class ControllerHwInventory extends AbstractController {
    /**
     * Type of job this controller is for
     */
    public static final Class<JobstepHardwareInventory> SUPPORTED_JOBSTEP_CLASS = JobstepHardwareInventory.class;

    /**
     * Written by the root-check callbacks and read by the polling loop; null means no result has
     * arrived.
     */
    private AbstractRootCheckBase.RootCheckResult resultRootCheck = null;

    public ControllerHwInventory(Context context) {
        super(context);
    }

    /**
     * Checks resultRootCheck, then sleeps one second, until a callback sets the field or 60,000 ms
     * have passed since entry. On timeout it returns silently with the field still null, so
     * callers must check the field again. For example, a result arriving after 2.5 s ends the loop
     * after the third sleep, at about 3 s. An interruption is only printed and the loop keeps
     * going.
     */
    private void BusyWaitForResult() {
        long startMills = System.currentTimeMillis();
        // busy wait for result with a max of 1 minute
        while (resultRootCheck == null
                && (System.currentTimeMillis() - startMills) < 60 * 1000) {
            try {
                Logger.debug("busy waiting for root check result in " +
                        "synchronous hw inv job controller: " +
                        (System.currentTimeMillis() - startMills) + "ms , " +
                        "Limit: " + 60 * 1000 + " limit.");
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected ControllerExecutionResult installJobStep(JobStepInstanceAndroid jobStep) {

        TestOptionsUtil TestOptions = factory.getTestOptionsUtil();

        // The inventory is gathered before any root check, but it becomes the step result only
        // when a root-check result exists and was sent successfully.
        AndroidHardwareInventory inventory = new HardwareInventoryLogic(context).
                getHardwareInventoryData();
        RootCheckUtil rootCheckUtil = null;


        // reject conflicting test options
        if (TestOptions.isTestOptionEnabled(TestOptionsUtil.TEST_OPTIONS.FORCE_SAFETYNET)
                && TestOptions.isTestOptionEnabled(TestOptionsUtil.TEST_OPTIONS.FORCE_PLAY_INTEGRITY)) {
            // Rejected before any root-check request, because the two force flags would select
            // opposite variants.
            return this.convertAndSaveResult(ErrorCode.JobHasFailedSteps,
                    "Invalid test options! both root check" +
                            " variant force flags are active!");
        }

        // check the server version before doing anything
        if (factory.getUtil().getServerVersion() > Util.SERVER_VERSION_22R2 ||
                factory.getUtil().getServerVersion() == 0)
        {
            // A reported server version of 0 takes the same path as a newer server, so Play
            // Integrity is tried first while the version is still unknown.
            if (TestOptions.isTestOptionEnabled(
                    TestOptionsUtil.TEST_OPTIONS.FORCE_SAFETYNET)) {

                Logger.warn("Skipping play integrity root check " +
                        "priority in hw-inventory, because Testoption " +
                        TestOptionsUtil.TEST_OPTIONS.FORCE_SAFETYNET +
                        " is set.");
            } else {
                Logger.info("HW inventory will try the root check with " +
                        "play integrity first, because the server version is >= 22R2 or unknown until now.");

                rootCheckUtil = new RootCheckUtil(context.getApplicationContext());
                rootCheckUtil.RequestRootCheck(RootCheckApis.PlayIntegrity, result -> {
                    resultRootCheck = result;
                });
                // Blocks this thread for up to a minute; the assignment in the lambda above is
                // what ends the wait early.
                BusyWaitForResult();
            }
        }

        // The fallback runs when Play Integrity was skipped, timed out, or delivered a result
        // whose tokenResultFromGoogle is null.
        if (resultRootCheck == null || resultRootCheck.tokenResultFromGoogle == null) {

            // Safetynet is requested when either an older server was detected
            // or when result from play integrity return nothing
            if (!TestOptions.isTestOptionEnabled(
                    TestOptionsUtil.TEST_OPTIONS.FORCE_PLAY_INTEGRITY)) {
                Logger.info("HW inventory will try safetynet root check now, " +
                        "because either the server version is <= 22R2 or " +
                        "play integrity did not produce a result.");
                // A fresh RootCheckUtil replaces the Play Integrity one, so
                // sendResultsToServerBlocking below sends only the SafetyNet request's results.
                rootCheckUtil = new RootCheckUtil(context.getApplicationContext());
                // a Play Integrity result without token must not end the wait for SafetyNet's
                resultRootCheck = null;
                rootCheckUtil.RequestRootCheck(RootCheckApis.SafetyNet, result -> {
                    resultRootCheck = result;
                });
                BusyWaitForResult();
            } else {
                // With FORCE_PLAY_INTEGRITY set, a tokenless Play Integrity result is kept as it
                // is, and a null result leads to the final failure return.
                Logger.warn("Skipping safetynet root check fallback in hw-inventory," +
                        " because Testoption " +
                        TestOptionsUtil.TEST_OPTIONS.FORCE_PLAY_INTEGRITY +
                        " is set.");
            }
        }

        // Stays false when no RootCheckUtil was created. For example, FORCE_PLAY_INTEGRITY on a
        // server at or below 22R2 skips both requests.
        boolean rootCheckSuccess = false;
        if(rootCheckUtil != null) {
            // Blocks until the upload finishes; its boolean outcome decides between the failure
            // result and the success path below.
            rootCheckSuccess = rootCheckUtil.sendResultsToServerBlocking();
        }

        // check if any token was created
        if (resultRootCheck != null) {
            // result token was created, but the info about rootedness could not be saved on the server.
            if (!rootCheckSuccess) {
                // A result exists but could not be delivered, so the step fails with a custom
                // detail message instead of returning the inventory.
                AndroidJobstepResult jobResult = new AndroidJobstepResult();
                jobResult.ErrorCodeForStep = ErrorCode.JobHasFailedSteps;
                jobResult.DetailedError =
                        "The root check token could be generated but " +
                                "not transferred to the server with the mini inventory.";

                return this.convertAndSaveResult(jobResult,
                        false,
                        true,
                        false);
            }


            if (resultRootCheck.rootCheckApiErrorsOccurred) {
                Logger.warn("An Api communication occurred during root check in the " +
                        "software inventory jobstep, but the retries succeeded. " +
                        "Last occurred error was: " + resultRootCheck.lastOccurredError.toString());
            }

            // schedule or replace the check compliance worker to collect the root check info
            CheckComplianceWorker.scheduleUniqueWork(context);


            if (rootCheckSuccess) {
                Logger.info("Root check result during hardware inventory was sent successfully" +
                        " to the server.");
            }

            // Delivery succeeded, but the server rejected the verification, so the step fails even
            // though the compliance worker was already scheduled.
            if (resultRootCheck.verificationFailedResponseFromServer) {
                Logger.warn("Root check result during hardware inventory:" +
                        resultRootCheck.lastOccurredError.toString());
                return this.convertAndSaveResult(ErrorCode.JobHasFailedSteps,
                        "The result for the root check could not be verified by the server, this is validated because the " +
                                "'check compliance' option is active for the endpoint. " +
                                "The integrity of the device" +
                                " cannot be verified in this state. " +
                                "Check the server log for more detailed error messages.");
            }


            // The success path returns the hardware inventory collected at the start.
            return this.convertAndSaveResult(inventory, false);
        }

        // no root check could be performed at all -> fail the job here.
        return this.convertAndSaveResult(ErrorCode.JobHasFailedSteps,
                "The root check could not be performed by the device in time. This could be caused" +
                        " by out-of-date play store dependencies or not available google api connectivity. " +
                        "Check the agent log for more details.");
    }

    @Override
    protected ControllerExecutionResult uninstallJobStep(JobStepInstanceAndroid jobStep) {
        // Hardware inventory has no uninstall counterpart, so this direction is rejected.
        throw new UnsupportedOperationException("uninstallJobStep not Implemented");
    }

}
