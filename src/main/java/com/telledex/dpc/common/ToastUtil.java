/*
 * Shows toast messages from any code. The showToast variants log the message and hand it to the
 * application object, so the context's application must be a TelledexDPCApplication or the cast
 * fails. The showToastOnUIThread variants build the Toast themselves and post it to the main
 * thread, through the activity when given one or through a main-looper Handler otherwise; a null
 * activity is silently ignored.
 */
package com.telledex.dpc.common;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.telledex.dpc.main.TelledexDPCApplication;

import org.tinylog.Logger;

public class ToastUtil
{

    public enum ToastDuration {
        SHORT, LONG
    }

    private static void showToast(Context context, int resString, int duration) {
        showToast(context, context.getString(resString), duration);
    }

    private static void showToast(Context context, String message, int duration) {
        Logger.info(message);
        // getApplicationContext is cast directly, so a context from any other application class
        // throws ClassCastException.
        TelledexDPCApplication telledexDPCApplication = (TelledexDPCApplication) context.getApplicationContext();
        telledexDPCApplication.showToast(message, duration);
    }

    public static void showToastLong(Context context, int resString) {
        showToast(context, resString, Toast.LENGTH_LONG);
    }

    public static void showToastLong(Context context, String message) {
        showToast(context, message, Toast.LENGTH_LONG);
    }

    public static void showToastOnUIThread(Activity activity, int resString, ToastDuration duration) {
        if(activity != null) {
            String message = activity.getString(resString);
            // Resource messages that resolve to an empty string are skipped instead of showing a
            // blank toast.
            if (message != null && !message.equals("")) {
                showToastOnUIThread(activity, message, duration);
            }
        }
    }

    public static void showToastOnUIThread(Activity activity, int resString, String extraStringPart, ToastDuration duration) {
        if(activity != null) {
            // The resource is a format string and extraStringPart fills its placeholder.
            String message = activity.getString(resString, extraStringPart);
            if (message != null && !message.equals("")) {
                showToastOnUIThread(activity, message, duration);
            }
        }
    }

    public static void showToastOnUIThread(Activity activity, String message, ToastDuration duration) {
        if(activity != null) {
            // Runs immediately when already on the UI thread, otherwise queues the toast; SHORT
            // maps to LENGTH_SHORT and every other value to LENGTH_LONG.
            activity.runOnUiThread(() -> Toast.makeText(
                    activity,
                    message,
                    duration == ToastDuration.SHORT ? Toast.LENGTH_SHORT : Toast.LENGTH_LONG)
                    .show());
        }
    }

    public static void showToastOnUIThread(Context context, String message, int duration) {
        // A main-looper Handler lets this run from any thread without an activity; the duration
        // goes straight to Toast unchanged.
        new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(context, message, duration).show());
    }

    public static void showToastShort(Context context, int resString) {
        showToast(context, resString, Toast.LENGTH_SHORT);
    }

    public static void showToastShort(Context context, String message) {
        showToast(context, message, Toast.LENGTH_SHORT);
    }
}
