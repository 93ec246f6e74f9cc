/*
 * Public-field data holder for a zero-touch enrollment request: profile secret, SafetyNet and Play
 * Integrity results, nonce, device identifiers and user credentials.
 */
package com.telledex.dpc.common.model;

public class AndroidZeroTouchEnrollmentRequest {
    public String zeroTouchProfileSecret;
    public String safetyNetResult;
    public String playIntegrityResult;
    public String nonceBase64;
    public String deviceSerialNumber;
    public String deviceModelName;
    public String deviceImei;
    public String username;
    public String userPassword;
}
