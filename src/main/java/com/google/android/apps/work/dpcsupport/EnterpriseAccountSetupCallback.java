package com.google.android.apps.work.dpcsupport;

/** Interface used to communicate the result of setting up a managed Google Account. */
public interface EnterpriseAccountSetupCallback {

    /** Enumerates error statuses returned in {@link #onFailure(ErrorStatus, Throwable)}. */
    enum ErrorStatus {
        /**
         * Callers match on these names, so renaming or removing a constant breaks their handling.
         */
        ENSURING_WORKING_ENVIRONMENT_FAILED,
        ENTERPRISE_AUTH_FAILED,
        ENTERPRISE_AUTH_CANCELED,
        INVALID_TOKEN
    }

    /**
     * Managed Google Account setup failed.
     *
     * @param status the error status.
     * @param error the actual error, if relevant, else null.
     */
    void onFailure(ErrorStatus status, Throwable error);

    /** Managed Google Account setup succeeded with the returned {@code account}. */
    void onAccountReady(EnterpriseAccount account);

    /**
     * Called when an Activity has to be started to continue setup. By default the Activity is
     * launched right away through {@code activityLauncher}.
     */
    default void onActivityStartRequired(EnterpriseAccountSetup.ActivityLauncher activityLauncher) {
        // This default launches at once. Override it to delay the launch or run it on another
        // thread, and setup will not continue until launch() is called.
        activityLauncher.launch();
    }
}
