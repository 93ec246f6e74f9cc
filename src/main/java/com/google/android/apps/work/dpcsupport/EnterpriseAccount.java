package com.google.android.apps.work.dpcsupport;

/** Represents a Google account belonging to an enterprise. */
public final class EnterpriseAccount {

    private final String emailAddress;
    private final String userId;
    private final boolean userAuthenticatedByGoogle;

    /**
     * Package-private, so accounts can be created only inside this package. None of the values is
     * checked for null.
     */
    EnterpriseAccount(String emailAddress, String userId, boolean userAuthenticatedByGoogle) {
        this.emailAddress = emailAddress;
        this.userId = userId;
        this.userAuthenticatedByGoogle = userAuthenticatedByGoogle;
    }

    /** Returns the email address associated with this enterprise account. */
    public String getEmailAddress() {
        return emailAddress;
    }

    /** Returns the Google userId associated with this enterprise account. */
    public String getUserId() {
        return userId;
    }

    /** Returns true if the enterprise user was authenticated by Google. */
    public boolean isUserAuthenticatedByGoogle() {
        // Reports the flag exactly as it was passed to the constructor.
        return userAuthenticatedByGoogle;
    }
}
