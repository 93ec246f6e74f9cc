/*
 * Stand-in for Fast Android Networking (com.amitshekhar.android:android-networking), which no
 * registry here serves: only the members the app calls, doing the real HTTP through OkHttp.
 */
package com.androidnetworking;

import android.content.Context;

import okhttp3.OkHttpClient;

public class AndroidNetworking {
    private static OkHttpClient defaultClient;

    /** Sets the client used by every request that does not set its own. */
    public static void initialize(Context context, OkHttpClient okHttpClient) {
        defaultClient = okHttpClient;
    }

    public static synchronized OkHttpClient getDefaultClient() {
        if (defaultClient == null) {
            defaultClient = new OkHttpClient();
        }
        return defaultClient;
    }
}
