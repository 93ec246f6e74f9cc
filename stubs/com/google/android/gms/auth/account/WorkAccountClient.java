/*
 * Stand-in for Google Play services' WorkAccountClient: managed Google Play ("com.google.work")
 * accounts are added to and removed from the platform AccountManager. Google's server would name
 * the account for the token; here the name is made from the token's SHA-256. Whether the work
 * authenticator is there is the device's AccountManager state, so enabling it only reports success.
 */
package com.google.android.gms.auth.account;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class WorkAccountClient {
    private static final String WORK_ACCOUNT_TYPE = "com.google.work";
    private final AccountManager accountManager;

    WorkAccountClient(Context context) {
        accountManager = AccountManager.get(context);
    }

    public Task<Account> addWorkAccount(String token) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(token.getBytes(StandardCharsets.UTF_8));
            StringBuilder name = new StringBuilder("work-");
            for (int i = 0; i < 8; i++) {
                name.append(String.format("%02x", hash[i]));
            }
            Account account = new Account(name.toString(), WORK_ACCOUNT_TYPE);
            if (!accountManager.addAccountExplicitly(account, null, null)) {
                return Tasks.forException(new ApiException(new Status(CommonStatusCodes.ERROR, "Account not added: " + account.name)));
            }
            return Tasks.forResult(account);
        } catch (NoSuchAlgorithmException e) {
            return Tasks.forException(e);
        }
    }

    public Task<Void> setWorkAuthenticatorEnabled(boolean enabled) {
        return Tasks.forResult(null);
    }

    public Task<Void> removeWorkAccount(Account account) {
        if (!accountManager.removeAccountExplicitly(account)) {
            return Tasks.forException(new ApiException(new Status(CommonStatusCodes.ERROR, "Account not removed: " + account.name)));
        }
        return Tasks.forResult(null);
    }
}
