/*
 * Stand-in for GoogleAuthUtil of Google Play services auth (com.google.android.gms:play-services-auth),
 * which needs Google Play services on the device: the account is removed from the platform
 * AccountManager.
 */
package com.google.android.gms.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.Bundle;

import java.io.IOException;

public final class GoogleAuthUtil {
    /** Returns a Bundle whose AccountManager.KEY_BOOLEAN_RESULT tells whether the account was removed. */
    public static Bundle removeAccount(Context context, Account account) throws GoogleAuthException, IOException {
        Bundle result = new Bundle();
        result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, AccountManager.get(context).removeAccountExplicitly(account));
        return result;
    }
}
