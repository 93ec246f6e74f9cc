package com.telledex.dpc;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkQuery;
import androidx.work.testing.TestDriver;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.google.android.material.textfield.TextInputLayout;
import com.telledex.dpc.common.PreferencesUtil;
import com.telledex.stub.server.StubServer;

import java.io.File;
import java.util.concurrent.Executors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the app in its host, Robolectric, with the real manifest and resources: the application,
 * then the launcher activity, into which it types the stand-in server's address and enrollment code
 * and starts the enrollment; then the screen that follows, and the job loop until no job has been in
 * progress for 15 seconds (10 minutes at most). It prints what each screen shows.
 * Run by the README's command; the server is the one given by -Dserver and -Dcode, or one started here
 * (with the job folder -Djobs).
 * The device has a device's build fingerprint, not Robolectric's, so that the app runs as on a device
 * (with its log file) and not as in a unit test; the application is created after it is set.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class AppRunner {
    @Test
    public void run() throws Exception {
        // This must stay first. With LazyApplication, the application is created on the first
        // getApplication call, and it must see a device fingerprint by then.
        ShadowBuild.setFingerprint("android/device/device:15/AP4A.250105.002/1:user/release-keys");
        DeviceHost.setUp();
        // PRESERVE_EXECUTORS keeps the cached pool, so workers run concurrently on real threads
        // instead of inline. runWork therefore sleeps to give them time.
        WorkManagerTestInitHelper.initializeTestWorkManager(RuntimeEnvironment.getApplication(), new Configuration.Builder()
                .setExecutor(Executors.newCachedThreadPool()).build(), WorkManagerTestInitHelper.ExecutorsMode.PRESERVE_EXECUTORS);
        StubServer stub = null;
        String address = System.getProperty("server");
        String code = System.getProperty("code");
        // Without -Dserver, a server is started here on any free port (0), and its own code
        // replaces any -Dcode.
        if (address == null) {
            String jobs = System.getProperty("jobs");
            stub = new StubServer(0, "ENROLLMENT0001", jobs != null ? new File(jobs) : null, null);
            address = stub.address();
            code = stub.code();
        }
        Activity enrollment = launch();
        ((TextView) enrollment.findViewById(R.id.editTextServerAddress)).setText(address);
        ((TextView) enrollment.findViewById(R.id.editTextOneTimeToken)).setText(code);
        // Idling lets text listeners and validation run before the screen is printed.
        shadowOf(Looper.getMainLooper()).idle();
        print(enrollment);
        enrollment.findViewById(R.id.buttonStartEnrollment).performClick();
        // The enrollment screen finishes itself when done. After 30 s idleUntil gives up, its
        // result is ignored and the run goes on.
        DeviceHost.idleUntil(enrollment::isFinishing);
        print(enrollment);

        // Started again once enrolled, the launcher hands over to the main screen.
        Activity launcher = launch();
        // When enrolled, the launcher starts the main screen. If it is null, the main screen is
        // skipped and the job loop runs anyway.
        Intent next = shadowOf(launcher).getNextStartedActivity();
        if (next != null) {
            Activity main = start(next);
            // 20 tenths, so 2 seconds.
            runWork(20);
            print(main);
        }
        // The job loop: the app polls for jobs, runs their steps and reports the results, which the server prints.
        PreferencesUtil prefs = new PreferencesUtil(RuntimeEnvironment.getApplication());
        int idle = 0;
        // Each pass is 0.1 s: 150 idle passes is 15 s, and 6000 passes is 10 minutes. idle returns
        // to 0 whenever a job is in progress.
        for (int tenths = 0; idle < 150 && tenths < 6000; tenths++) {
            runWork(1);
            // An empty job instance id means no job is in progress.
            idle = prefs.get("CURRENT_JOBINSTANCE_ID").isEmpty() ? idle + 1 : 0;
        }
        File log = new File(RuntimeEnvironment.getApplication().getFilesDir(), "bma_log.json");
        System.out.println("log file: " + log + " (" + log.length() + " bytes)");
        if (stub != null) {
            stub.stop();
        }
    }

    /** Lets the app's work run for tenths of a second, its constraints met at once, and the main looper deliver its results. */
    private static void runWork(int tenths) throws Exception {
        TestDriver driver = WorkManagerTestInitHelper.getTestDriver(RuntimeEnvironment.getApplication());
        for (int i = 0; i < tenths; i++) {
            // The test driver never meets constraints such as network by itself. Every ENQUEUED
            // work is released on each pass, so work enqueued later also starts.
            for (WorkInfo info : WorkManager.getInstance(RuntimeEnvironment.getApplication()).getWorkInfos(WorkQuery.fromStates(WorkInfo.State.ENQUEUED)).get()) {
                driver.setAllConstraintsMet(info.getId());
            }
            shadowOf(Looper.getMainLooper()).idle();
            // The sleep gives the background workers real time. Idling alone only runs the main
            // looper.
            Thread.sleep(100);
        }
    }

    /** Opens the launcher activity of the manifest and prints it. */
    private static Activity launch() throws ClassNotFoundException {
        Context context = RuntimeEnvironment.getApplication();
        Activity activity = start(context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()));
        print(activity);
        return activity;
    }

    private static Activity start(Intent intent) throws ClassNotFoundException {
        // The intent must name a component, which launch intents from the package manager do.
        // setup() takes the activity through create, start and resume.
        return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
    }

    private static void print(Activity activity) {
        System.out.println("== " + activity.getClass().getSimpleName() + (activity.isFinishing() ? " (finishing)" : ""));
        print(activity.getWindow().getDecorView(), "  ");
        // The latest dialog may belong to an earlier screen. It is printed only while it is still
        // showing.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("  dialog:");
            print(dialog.getWindow().getDecorView(), "    ");
        }
        if (ShadowToast.getTextOfLatestToast() != null) {
            System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
            // Reset so the same toast is not printed again with the next screen.
            ShadowToast.reset();
        }
    }

    private static void print(View view, String indent) {
        // A view that is not visible is skipped together with all its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            System.out.println(indent + view.getClass().getSimpleName() + (view.isEnabled() ? "" : " (off)") + ": " + text.getText()
                    + (text.getHint() != null ? " [" + text.getHint() + "]" : ""));
        } else if (view instanceof TextInputLayout && ((TextInputLayout) view).getError() != null) {
            System.out.println(indent + "error: " + ((TextInputLayout) view).getError());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }
}
