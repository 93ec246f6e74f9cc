/*
 * Stand-in for the work account API of Google Play services auth (com.google.android.gms.auth.account),
 * which needs Google Play services and Google's servers: hands out the client of WorkAccountClient.
 */
package com.google.android.gms.auth.account;

import android.content.Context;

public final class WorkAccount {
    public static WorkAccountClient getClient(Context context) {
        return new WorkAccountClient(context.getApplicationContext());
    }
}
