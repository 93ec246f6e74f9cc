package com.telledex.dpc.controller.jobStepExecutionController;

import android.content.Context;

import com.telledex.dpc.common.Factory;
import com.telledex.dpc.common.GsonUtil;
import com.telledex.dpc.common.PreferencesUtil;
import com.telledex.dpc.common.Util;
import com.telledex.dpc.common.model.results.ControllerExecutionResult;
import com.telledex.dpc.rest.DataTransferObjects.JobInstanceAndroid;
import com.telledex.dpc.rest.DataTransferObjects.JobStepInstanceAndroid;

/**
 * Test helper: runs a job step from the server's job JSON (single quotes for double) through the
 * controller the step factory gives, as JobStepDispatchWorker does, off the main thread.
 */
final class JobSteps {
    static ControllerExecutionResult run(Context context, String stepJson) throws Exception {
        String job = ("{'JobInstanceId':'j1','ServerVersion':'24R2','JobSteps':[" + stepJson + "]}").replace('\'', '"');
        JobInstanceAndroid jobInstance = GsonUtil.fromJson(job, JobInstanceAndroid.class, true);
        new Util(context, new Factory(context)).saveServerVersion(new PreferencesUtil(context), jobInstance.ServerVersion);
        JobStepInstanceAndroid step = jobInstance.JobSteps.get(0);
        AbstractController controller = new FactoryForController(context).getController(step.getClass());
        return ControllerExecuteCommandsTest.offMainThread(() -> controller.executeJobStep(step));
    }

    /** The JobstepProfileUninstall the server sends to remove a profile. */
    static ControllerExecutionResult uninstallProfile(Context context, String profileIdentifier) throws Exception {
        return run(context, "{'__type':'JobstepProfileUninstall:#Telledex.Bms.Endpoints.Android','JobStepId':'u1','profileIdentifier':'" + profileIdentifier + "'}");
    }
}
