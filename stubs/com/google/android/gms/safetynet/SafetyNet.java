/*
 * Stand-in for SafetyNet Attestation (com.google.android.gms:play-services-safetynet), which needs
 * Google Play services and Google's servers: hands out the client of SafetyNetClient.
 */
package com.google.android.gms.safetynet;

import android.content.Context;

public final class SafetyNet {
    public static SafetyNetClient getClient(Context context) {
        return new SafetyNetClient(context.getApplicationContext());
    }
}
