/*
 * Stand-in for Play Integrity (com.google.android.play:integrity), which needs the Play Store and
 * Google's servers: a manager whose token is made here from the request (see IntegrityManager).
 */
package com.google.android.play.core.integrity;

import android.content.Context;

public class IntegrityManagerFactory {
    public static IntegrityManager create(Context context) {
        return new IntegrityManager(context.getApplicationContext());
    }
}
