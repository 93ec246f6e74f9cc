/*
 * Request body carrying only a one-time password, left null until assigned.
 */
package com.telledex.dpc.common.model;

public class EnrollmentModeRequest {

    public String oneTimePassword;

    public EnrollmentModeRequest() {
    }
}
