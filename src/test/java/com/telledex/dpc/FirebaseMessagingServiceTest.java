package com.telledex.dpc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.google.firebase.FirebaseApp;
import com.google.gson.Gson;
import com.telledex.dpc.common.PreferencesUtil;
import com.telledex.dpc.main.TelledexDPCApplication;
import com.telledex.stub.server.StubServer;

import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Push: the push token goes to the server, a new sender id gets a new token, a push message makes the app poll. */
@RunWith(RobolectricTestRunner.class)
public class FirebaseMessagingServiceTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final PreferencesUtil prefs = new PreferencesUtil(context);
    private StubServer server;

    /** The device is enrolled with the stand-in server; WorkManager runs workers on a background thread. */
    @Before
    public void enroll() throws Exception {
        // A single background thread runs the workers one at a time, so runPushTokenTransfer has
        // to poll for the result.
        WorkManagerTestInitHelper.initializeTestWorkManager(context,
                new Configuration.Builder().setExecutor(Executors.newSingleThreadExecutor()).build());
        // Each test enrolls against a freshly started server, which is stopped after the test.
        server = StubServerEnrollment.enroll(context);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private static WorkInfo uniqueWork(String name) throws Exception {
        List<WorkInfo> infos = WorkManager.getInstance(RuntimeEnvironment.getApplication()).getWorkInfosForUniqueWork(name).get();
        // Returns null when the work was never enqueued, otherwise the first entry.
        return infos.isEmpty() ? null : infos.get(0);
    }

    /** Runs the push token transfer as WorkManager does once there is a network, and returns how it ended. */
    private WorkInfo.State runPushTokenTransfer() throws Exception {
        WorkInfo work = uniqueWork("UNIQUE_PUSH_TOKEN_TRANSFER");
        WorkManagerTestInitHelper.getTestDriver(context).setAllConstraintsMet(work.getId());
        // Polls for at most 500 × 20 ms = 10 s. The state is returned even if unfinished.
        for (int i = 0; i < 500 && !uniqueWork("UNIQUE_PUSH_TOKEN_TRANSFER").getState().isFinished(); i++) {
            Thread.sleep(20);
        }
        return uniqueWork("UNIQUE_PUSH_TOKEN_TRANSFER").getState();
    }

    /** As enrollment does with the sender id from the server: Firebase set up, token made (off the main thread), transfer started. */
    private void setUpPush(String senderId) throws Exception {
        prefs.save("GOOGLE_SENDER_ID", senderId);
        FirebaseMessagingService.initializeFirebase(prefs, context);
        // Token generation blocks, so it runs off the main thread. get() waits and rethrows its
        // failure.
        Executors.newSingleThreadExecutor().submit(FirebaseMessagingService::TriggerTokenGenerationAsyncTask).get();
        FirebaseMessagingService.startTransferPushWorker(context);
    }

    @Test
    public void pushTokenReachesTheServer() throws Exception {
        setUpPush("123456789012");

        assertEquals(WorkInfo.State.SUCCEEDED, runPushTokenTransfer());
        // Gson quotes the token, and the server must receive exactly that JSON string.
        assertEquals(new Gson().toJson(prefs.get("PUSH_TOKEN")), server.received("setRegistrationID"));
        assertTrue(prefs.getBoolean("PUSH_TOKEN_TRANSMITTED"));
    }

    @Test
    public void invalidSenderIdEndsTheTransfer() throws Exception {
        // A sender id that is not a number makes the transfer fail instead of retrying.
        setUpPush("no project number");

        assertEquals(WorkInfo.State.FAILED, runPushTokenTransfer());
    }

    @Test
    public void newSenderIdGetsANewTokenThatIsSentAgain() throws Exception {
        setUpPush("111111111111");
        runPushTokenTransfer();
        String firstToken = prefs.get("PUSH_TOKEN");

        // Saving the new sender id alone changes nothing. Only forcePushTokenDeletionFirebase acts
        // on it, then calls back.
        prefs.save("GOOGLE_SENDER_ID", "222222222222");
        AtomicBoolean done = new AtomicBoolean();
        // Runs off the main thread and waits. done is only set through the callback.
        Executors.newSingleThreadExecutor().submit(() -> FirebaseMessagingService.forcePushTokenDeletionFirebase(prefs, context, () -> done.set(true))).get();

        assertTrue(done.get());
        assertFalse(prefs.getBoolean("PUSH_TOKEN_TRANSMITTED"));
        // Firebase must now be set up with the new sender id.
        assertEquals("222222222222", FirebaseApp.getInstance().getOptions().getGcmSenderId());
        assertEquals(WorkInfo.State.SUCCEEDED, runPushTokenTransfer());
        assertEquals(new Gson().toJson(prefs.get("PUSH_TOKEN")), server.received("setRegistrationID"));
        assertFalse(firstToken.equals(prefs.get("PUSH_TOKEN")));
    }

    @Test
    public void pushMessageMakesTheAppPollForAJob() throws Exception {
        ((TelledexDPCApplication) context).initializeControllers();

        Robolectric.buildService(FirebaseMessagingService.class,
                new Intent(com.google.firebase.messaging.FirebaseMessagingService.ACTION_MESSAGING_EVENT)).create().startCommand(0, 1);

        // ENQUEUED, not run: nothing meets the work's constraints in this test.
        assertEquals(WorkInfo.State.ENQUEUED, uniqueWork("UNIQUE_GETJOB_EXECUTION").getState());
    }
}
