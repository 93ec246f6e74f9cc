package com.telledex.dpc.controller.jobStepExecutionController;

import android.content.Context;

import com.telledex.dpc.common.Factory;
import com.telledex.dpc.common.GsonUtil;
import com.telledex.dpc.common.PreferencesUtil;
import com.telledex.dpc.common.Util;
import com.telledex.dpc.common.model.results.ControllerExecutionResult;
import com.telledex.dpc.rest.DataTransferObjects.JobInstanceAndroid;
import com.telledex.dpc.rest.DataTransferObjects.JobStepInstanceAndroid;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs the steps of a job JSON as JobStepDispatchWorker does (strict parse, server version saved, each
 * step through the controller FactoryForController gives), off the test thread, which Room refuses for queries.
 */
public final class JobSteps {

    private JobSteps() {
    }

    /** Single quotes in the JSON stand for double quotes. */
    public static List<ControllerExecutionResult> run(Context context, String steps) throws Exception {
        String json = ("{'JobInstanceId':'j1','ServerVersion':'24R2','JobSteps':[" + steps + "]}").replace('\'', '"');
        JobInstanceAndroid job = GsonUtil.fromJson(json, JobInstanceAndroid.class, true);
        new Util(context, new Factory(context)).saveServerVersion(new PreferencesUtil(context), job.ServerVersion);
        return offMainThread(() -> {
            List<ControllerExecutionResult> results = new ArrayList<>();
            for (JobStepInstanceAndroid step : job.JobSteps) {
                results.add(new FactoryForController(context).getController(step.getClass()).executeJobStep(step));
            }
            return results;
        });
    }

    public static <T> T offMainThread(Callable<T> callable) throws Exception {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        try {
            return executor.submit(callable).get();
        } finally {
            executor.shutdown();
        }
    }
}
