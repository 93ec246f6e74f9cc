package com.telledex.dpc.controller.jobStepExecutionController.executeCommandsImpl;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.telledex.dpc.DeviceHost;
import com.telledex.dpc.rest.DataTransferObjects.AndroidJobstepResult;
import com.telledex.dpc.rest.DataTransferObjects.Enums.ErrorCode;

import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The "restore Play Store" command, run on a job thread as the job step runs it. */
@RunWith(RobolectricTestRunner.class)
public class PlayStoreRestoreTest {
    @Test
    public void restoreCommandSucceedsForAPlayStoreThatIsNotStuck() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        DeviceHost.setUp();
        AndroidJobstepResult result = new AndroidJobstepResult();

        Future<?> command = Executors.newSingleThreadExecutor().submit(() -> RestorePlayStoreCommandImpl.execute(result, context));
        while (!command.isDone()) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        command.get();

        assertEquals(ErrorCode.OK, result.ErrorCodeForStep);
    }
}
