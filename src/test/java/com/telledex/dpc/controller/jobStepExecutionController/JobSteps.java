package com.telledex.dpc.controller.jobStepExecutionController;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.telledex.dpc.common.Factory;
import com.telledex.dpc.common.GsonUtil;
import com.telledex.dpc.common.PreferencesUtil;
import com.telledex.dpc.common.Util;
import com.telledex.dpc.common.model.results.ControllerExecutionResult;
import com.telledex.dpc.rest.DataTransferObjects.JobInstanceAndroid;
import com.telledex.dpc.rest.DataTransferObjects.JobStepInstanceAndroid;
import com.telledex.dpc.util.JobTimestamp;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Runs the steps of a job JSON as JobStepDispatchWorker does (strict parse, server version saved, each
 * step through the controller FactoryForController gives, with the job's start time), off the test thread,
 * which Room refuses for queries.
 */
public final class JobSteps {

    private JobSteps() {
    }

    /** Single quotes in the JSON stand for double quotes. */
    public static List<ControllerExecutionResult> run(Context context, String steps) throws Exception {
        return run(context, steps, new Date());
    }

    /** With the time the job started, which the worker hands each controller. */
    public static List<ControllerExecutionResult> run(Context context, String steps, Date jobStart) throws Exception {
        // Quotes are replaced blindly, so no value in a step may contain an apostrophe.
        // ServerVersion is the same for every run.
        String json = ("{'JobInstanceId':'j1','ServerVersion':'24R2','JobSteps':[" + steps + "]}").replace('\'', '"');
        // Parsed strictly, as the worker does.
        JobInstanceAndroid job = GsonUtil.fromJson(json, JobInstanceAndroid.class, true);
        // Saved before any step runs, so controllers see the job's server version.
        new Util(context, new Factory(context)).saveServerVersion(new PreferencesUtil(context), job.ServerVersion);
        return offMainThread(() -> {
            List<ControllerExecutionResult> results = new ArrayList<>();
            for (JobStepInstanceAndroid step : job.JobSteps) {
                // Each step gets a new controller, chosen by the concrete step class that __type
                // selected during parsing.
                AbstractController controller = new FactoryForController(context).getController(step.getClass());
                // Every step of one run gets the same job timestamp.
                controller.setJobTimestampString(JobTimestamp.getNewTimestampUTCFromDate(jobStart));
                results.add(controller.executeJobStep(step));
            }
            return results;
        });
    }

    /** The JobstepProfileUninstall step the server sends to remove the profile with that identifier. */
    public static String profileUninstall(String profileIdentifier) {
        // The identifier is pasted in unescaped, so it must not contain a quote.
        return "{'__type':'JobstepProfileUninstall:#Telledex.Bms.Endpoints.Android','JobStepId':'u1','profileIdentifier':'" + profileIdentifier + "'}";
    }

    /**
     * This runs the callable on a fresh thread while this thread drains the main looper every 20
     * ms. There is no timeout: a callable that never ends hangs the test.
     */
    public static <T> T offMainThread(Callable<T> callable) throws Exception {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        try {
            Future<T> result = executor.submit(callable);
            // the main looper delivers callbacks meanwhile, as on the device
            while (!result.isDone()) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
            // An exception from the callable comes back wrapped in ExecutionException.
            return result.get();
        } finally {
            executor.shutdown();
        }
    }
}
