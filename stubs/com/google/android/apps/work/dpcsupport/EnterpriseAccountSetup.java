/*
 * Part of Google's DPC support library (dpcsupport), written from its callers: adds a managed
 * Google account with the user's sign-in. After the working environment is ready, Google Play
 * services' sign-in activity is started with the enrollment token; its result names the account.
 * That activity's action and extras are not in this tree, so the names below are this stand-in's.
 */
package com.google.android.apps.work.dpcsupport;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.google.android.apps.work.dpcsupport.EnterpriseAccountSetupCallback.ErrorStatus;

public final class EnterpriseAccountSetup {
    static final String ACTION_ADD_ENTERPRISE_ACCOUNT = "com.google.android.gms.auth.ADD_ENTERPRISE_ACCOUNT";
    static final String EXTRA_ENROLLMENT_TOKEN = "enrollment_token";
    static final String EXTRA_EMAIL = "email";
    static final String EXTRA_USER_ID = "user_id";
    static final String EXTRA_AUTHENTICATED_BY_GOOGLE = "authenticated_by_google";

    /** Starts the sign-in activity; setup goes on only once launch() is called. */
    public interface ActivityLauncher {
        void launch();
    }

    private final Context context;
    private final ComponentName admin;
    private final EnterpriseAccountSetupCallback callback;
    private ActivityResultLauncher<Intent> signInLauncher;

    private EnterpriseAccountSetup(Context context, ComponentName admin, EnterpriseAccountSetupCallback callback) {
        this.context = context;
        this.admin = admin;
        this.callback = callback;
    }

    /** Must be called while the activity is created, since it registers for the sign-in result. */
    public static EnterpriseAccountSetup fromComponentActivityOnCreate(ComponentActivity activity, ComponentName admin,
            EnterpriseAccountSetupCallback callback) {
        EnterpriseAccountSetup setup = new EnterpriseAccountSetup(activity.getApplicationContext(), admin, callback);
        setup.signInLauncher = activity.registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(), setup::onSignInResult);
        return setup;
    }

    public void addEnterpriseAccount(String enrollmentToken) {
        if (TextUtils.isEmpty(enrollmentToken)) {
            callback.onFailure(ErrorStatus.INVALID_TOKEN, null);
            return;
        }
        new AndroidForWorkAccountSupport(context, admin).ensureWorkingEnvironment(new WorkingEnvironmentCallback() {
            @Override
            public void onFailure(Error error) {
                onFailure(error, null);
            }

            @Override
            public void onFailure(Error error, Throwable t) {
                callback.onFailure(ErrorStatus.ENSURING_WORKING_ENVIRONMENT_FAILED,
                        t != null ? t : new IllegalStateException(error.name()));
            }

            @Override
            public void onSuccess() {
                Intent signIn = new Intent(ACTION_ADD_ENTERPRISE_ACCOUNT)
                        .setPackage("com.google.android.gms")
                        .putExtra(EXTRA_ENROLLMENT_TOKEN, enrollmentToken);
                callback.onActivityStartRequired(() -> signInLauncher.launch(signIn));
            }
        });
    }

    private void onSignInResult(ActivityResult result) {
        Intent data = result.getData();
        if (result.getResultCode() == Activity.RESULT_CANCELED) {
            callback.onFailure(ErrorStatus.ENTERPRISE_AUTH_CANCELED, null);
        } else if (result.getResultCode() != Activity.RESULT_OK || data == null) {
            callback.onFailure(ErrorStatus.ENTERPRISE_AUTH_FAILED, null);
        } else {
            callback.onAccountReady(new EnterpriseAccount(data.getStringExtra(EXTRA_EMAIL),
                    data.getStringExtra(EXTRA_USER_ID), data.getBooleanExtra(EXTRA_AUTHENTICATED_BY_GOOGLE, false)));
        }
    }
}
