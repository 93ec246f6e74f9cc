/*
 * Public-field data holder for an enrollment request: token, SafetyNet and Play Integrity results,
 * nonce, device-owner flag and SSL thumbprint capabilities.
 */
package com.telledex.dpc.common.model;

public class AndroidEnrollmentRequest {
    public String enrollmentToken;
    public String safetyNetResult;
    public String playIntegrityResult;
    public String nonceBase64;
    public boolean isClientDeviceOwner;
    public String clientSslThumbprintCapabilities;
}
