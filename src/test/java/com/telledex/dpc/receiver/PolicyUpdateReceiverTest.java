package com.telledex.dpc.receiver;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.admin.PolicyUpdateResult;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class PolicyUpdateReceiverTest {

    @Test
    public void policyThatCouldNotBeSetIsLoggedAsFailure() {
        Context context = RuntimeEnvironment.getApplication();
        // The log goes to logcat with the app's logging configuration, or to the console with
        // tinylog's default one (which holds when a plain JUnit test of this run logged first).
        ByteArrayOutputStream console = new ByteArrayOutputStream();
        // The original stream is kept so the finally block can put it back even if sending the
        // broadcast throws.
        PrintStream systemErr = System.err;
        System.setErr(new PrintStream(console, true));
        try {
            context.sendBroadcast(new Intent("android.app.admin.action.DEVICE_POLICY_SET_RESULT")
                    .putExtra("android.app.admin.extra.POLICY_KEY", "userRestriction_no_config_wifi")
                    .putExtra("android.app.admin.extra.POLICY_TARGET_USER_ID", -1)
                    .putExtra("android.app.admin.extra.POLICY_UPDATE_RESULT_KEY", PolicyUpdateResult.RESULT_FAILURE_CONFLICTING_ADMIN_POLICY));
            // Broadcasts are delivered on the main looper, so it is idled to run the receiver
            // before the log is read.
            shadowOf(Looper.getMainLooper()).idle();
        } finally {
            System.setErr(systemErr);
        }

        // Both sinks are joined so the check holds whichever one the message reached. The 1 in the
        // message is the result code sent above.
        String log = console + ShadowLog.getLogs().stream().map(entry -> entry.msg).collect(Collectors.joining("\n"));
        assertTrue(log.contains("Failure with policyUpdateResultCode: 1 by policyIdentifier: userRestriction_no_config_wifi"));
    }
}
