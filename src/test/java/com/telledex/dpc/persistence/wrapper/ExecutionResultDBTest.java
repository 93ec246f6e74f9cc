package com.telledex.dpc.persistence.wrapper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.telledex.dpc.rest.DataTransferObjects.AndroidJobstepResult;
import com.telledex.dpc.rest.DataTransferObjects.Enums.ErrorCode;
import com.telledex.dpc.rest.DataTransferObjects.ExecutionResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import io.reactivex.Completable;
import io.reactivex.schedulers.Schedulers;

// Room refuses the main thread, which is the test thread here; the workers call it from their own.
@RunWith(RobolectricTestRunner.class)
public class ExecutionResultDBTest {

    private static AndroidJobstepResult result(ErrorCode code, String detail) {
        AndroidJobstepResult result = new AndroidJobstepResult();
        result.ErrorCodeForStep = code;
        result.DetailedError = detail;
        return result;
    }

    @Test
    public void stepResultIsStoredAndReadBackForTheTransfer() {
        Completable.fromAction(() -> {
            ExecutionResultDB db = new ExecutionResultDB(RuntimeEnvironment.getApplication());
            assertTrue(db.upsert(result(ErrorCode.WifiConfiguration, "first step")));
            assertTrue(db.upsert(result(ErrorCode.OK, "second step")));

            ExecutionResult last = new ExecutionResultDB(RuntimeEnvironment.getApplication()).getLast();
            assertEquals(ErrorCode.OK, ((AndroidJobstepResult) last).ErrorCodeForStep);
            assertEquals("second step", ((AndroidJobstepResult) last).DetailedError);
        }).subscribeOn(Schedulers.io()).blockingAwait();
    }
}
