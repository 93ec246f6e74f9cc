/*
 * Response carrying an enrollment mode string and a one-time password, both public and null until
 * set.
 */
package com.telledex.dpc.common.model;

public class EnrollmentModeResponse {

    public EnrollmentModeResponse() {
    }

    public String enrollmentMode;
    public String oneTimePassword;
}
