package com.google.android.apps.work.dpcsupport;

import android.accounts.Account;

/**
 * Callback on the result of adding a work account.
 */
public abstract class WorkAccountAddedCallback {

    /**
     * Runs when an account is successfully created and ready to use.
     *
     * @param account the created account
     * @param credential the credential for the account
     */
    public abstract void onAccountReady(Account account, String credential);

    /**
     * Runs when the account could not be added.
     *
     * @param error the error code
     */
    public abstract void onFailure(Error error);

    /**
     * Runs when the account could not be added.
     *
     * @param error the error code
     * @param throwable a throwable to caller
     */
    public void onFailure(Error error, Throwable throwable) {
        // The default drops the throwable and delegates to the one-argument form. Override this to
        // keep the throwable.
        onFailure(error);
    }

    /** Account setup error codes. */
    public enum Error {
        /**
         * No token was obtained.
         */
        EMPTY_TOKEN,

        /**
         * An exception was thrown while adding the account.
         */
        EXCEPTION_ADDING_ACCOUNT,

        /**
         * Some required SDK is missing or some preconditions are unsatisfied.
         */
        FAILED_PRECONDITION,

    }
}
