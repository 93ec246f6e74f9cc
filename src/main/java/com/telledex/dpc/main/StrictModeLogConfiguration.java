/*
 * Installs Android StrictMode thread and VM policies that report violations to listener callbacks,
 * but only from Android 9 up and only when DebugHelperUtil.isTelledexTestDevice(true) returns
 * true. configureStrictMode builds the policies. Each policy's listener runs on its own
 * single-thread executor and passes the violation's stack trace to skipViolation. A violation that
 * no rule matches is logged with tinylog as a warning. skipViolation suppresses known library
 * frames and two specific cases by substring matching on each frame's text.
 */
package com.telledex.dpc.main;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.StrictMode;

import com.telledex.dpc.common.BuildVersionUtil;
import com.telledex.dpc.common.DebugHelperUtil;

import java.util.concurrent.Executors;

import org.tinylog.Logger;

public class StrictModeLogConfiguration
{
    /**
     * Each call creates new executors and replaces two policies: the thread policy of the calling
     * thread only, and the process-wide VM policy. Thread checks therefore cover just the thread
     * that runs this method.
     */
    @SuppressLint ("NewApi")
    public static void configureStrictMode (TelledexDPCApplication telledexDPCApplication)
    {
        DebugHelperUtil debugHelper = new DebugHelperUtil (telledexDPCApplication);
        // isTelledexTestDevice(true) decides everything below; when it returns false no
        // StrictMode policy is installed at all, regardless of SDK level.
        final boolean enableStrictModeSpecialConfiguration = debugHelper.isTelledexTestDevice (true);

        // starting with Android 9 (API level 28)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && enableStrictModeSpecialConfiguration)
        {
            // The notice is posted to the main looper and logged 10000 ms (ten seconds) later, not
            // at the moment the policies are set.
            new Handler (Looper.getMainLooper ()).postDelayed (() -> Logger.info ("Strict Mode enabled with non-SDK usage detection. (Enabled for: " +
                "telledex test device/DEBUG agent/Emulator)"), 10000);

            // At API level S (31) or below, the VM policy watches non-SDK API usage only. Above S
            // it also detects unsafe intent launches, which is the only difference between the two
            // branches.
            if (BuildVersionUtil.DEVICE_SDK_INT <= Build.VERSION_CODES.S)
            {
                // Because the penaltyListener has its own executor, the callback runs on a worker
                // thread, so logging happens away from the thread that caused the violation.
                StrictMode.setThreadPolicy (new StrictMode.ThreadPolicy.Builder ()
                        .detectUnbufferedIo ()
                        .detectNetwork ()                           // catches network access on the Main Thread
                        .penaltyListener (Executors.newSingleThreadExecutor (),
                                getOnThreadViolationListener (telledexDPCApplication))
                        .build ());

                StrictMode.setVmPolicy (new StrictMode.VmPolicy.Builder ()
                        .detectNonSdkApiUsage ()
                        .penaltyListener (Executors.newSingleThreadExecutor (),
                                getOnVmViolationListener (telledexDPCApplication))
                        .build ());
            }
            else
            {
                StrictMode.setThreadPolicy (new StrictMode.ThreadPolicy.Builder ()
                        .detectUnbufferedIo ()
                        .detectNetwork ()                           // catches network access on the Main Thread
                        .penaltyListener (Executors.newSingleThreadExecutor (),
                                getOnThreadViolationListener (telledexDPCApplication))
                        .build ());

                StrictMode.setVmPolicy (new StrictMode.VmPolicy.Builder ()
                        .detectNonSdkApiUsage ()
                        .detectUnsafeIntentLaunch ()
                        .penaltyListener (Executors.newSingleThreadExecutor (),
                                getOnVmViolationListener (telledexDPCApplication))
                        .build ());
            }
        }
    }

    private static StrictMode.OnThreadViolationListener getOnThreadViolationListener (Context context)
    {
        return violation ->
        {
            // A filtered violation returns before logging, so it leaves only the trace or debug
            // line written by skipViolation.
            if (skipViolation (violation.getStackTrace ()))
            {
                return;
            }

            Logger.warn (violation, "StrictMode violation detected (OnThreadViolationListener):");
            showToastStrictModeViolation (context);
        };
    }

    private static StrictMode.OnVmViolationListener getOnVmViolationListener (Context context)
    {
        return violation ->
        {
            if (skipViolation (violation.getStackTrace ()))
            {
                return;
            }
            Logger.warn (violation, "StrictMode violation detected (OnVmViolationListener):");
            showToastStrictModeViolation (context);
        };
    }

    private static void showToastStrictModeViolation (Context context)
    {
        // no toast is shown
    }

    /**
     * The rules are checked in order and the first hit returns true, so at most one skip message
     * is logged. A rule matches if any frame in the trace contains the pattern, not only the top
     * frame. Example: a trace that includes a frame such as com.google.gson.Gson.fromJson(...)
     * stops at the Gson rule and is never logged as a warning.
     */
    private static boolean skipViolation(StackTraceElement[] stackTrace)
    {

        if (stackTraceContains (stackTrace, "org.tinylog.runtime.AndroidRuntime.getStackTraceElementsFiller"))
        {
            Logger.trace ("SKIPPED non SDK API usage violation inside tinylog (used for \"performance reasons\")");
            return true;
        }

        if (stackTraceContains (stackTrace, "com.google.gson.Gson."))
        {
            Logger.trace ("SKIPPED non SDK API usage violation inside GSON (Google lib)");
            return true;
        }

        if (stackTraceContains (stackTrace, "com.google.android.gms."))
        {
            Logger.trace ("SKIPPED non SDK API usage violation inside GMS (Google Play Services)");
            return true;
        }

        // Chromium / WebView is provided by Google, so these violations are suppressed altogether
        if (stackTraceContains (stackTrace, "chromium-TrichromeWebViewGoogle.apk"))
        {
            Logger.trace ("SKIPPED non SDK API usage violation inside Chromium / webview (Google apk)");
            return true;
        }

        if (stackTraceContains (stackTrace, "androidx.") || stackTraceContains (stackTrace, "org.chromium."))
        {
            Logger.trace ("SKIPPED non SDK API usage violation since it's called inside of Google libs");
            return true;
        }

        // Both substrings must appear in the same trace. An unsafe intent launch from anywhere
        // other than LaunchActivity.startEnrollmentActivity is still logged, unless an earlier
        // rule matched.
        if (stackTraceContains (stackTrace, "android.os.StrictMode.onUnsafeIntentLaunch") && stackTraceContains (stackTrace,
                                                                                                                 "LaunchActivity.startEnrollmentActivity"))
        {
            Logger.debug ("SKIPPED unsafe intent launch violation for startEnrollmentActivity() since LaunchActivity is our proxy " +
                              "activity and data is verified properly in EnrollmentActivity");
            return true;
        }

        // ZipInputStream.read( performs unbufferedIO operations inside of java classes
        // java.security.KeyStore.store( includes unbuffered I/O access and leads to a StrictMode violation.
        if (stackTraceContains (stackTrace, "ZipInputStream.read(") || stackTraceContains (stackTrace, "java.security.KeyStore.store("))
        {
            Logger.trace ("SKIPPED unbuffered IO violation since it's called inside of java classes ZipInputStream and KeyStore");
            return true;
        }


        return false;
    }

    /**
     * Scans the frames in order, comparing against StackTraceElement.toString, which joins class,
     * method and source location into one string. An empty array yields false, while a null array
     * throws NullPointerException in the for-each.
     */
    private static boolean stackTraceContains(StackTraceElement[] stackTrace, String content)
    {
        for (StackTraceElement element : stackTrace)
        {
            if (element.toString ().contains (content))
            {
                return true;
            }
        }

        return false;
    }
}
