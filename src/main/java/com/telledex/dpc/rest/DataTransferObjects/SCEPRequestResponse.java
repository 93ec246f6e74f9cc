/*
 * Carries a SCEP request result: a status enum, an int error code with its message, and a
 * certificate as a Base64 string with its password.
 */
package com.telledex.dpc.rest.DataTransferObjects;

import com.telledex.dpc.rest.DataTransferObjects.Enums.SCEPRequestStatus;

public class SCEPRequestResponse {
    public String $type = "Telledex.Bms.Common.SCEP.Model.SCEPRequestResponse, Telledex.Bms.Common";
    public String certificateBase64;
    public String certificatePasswd;
    public int errorCode;
    public String errorMessage;
    public SCEPRequestStatus status;
    public transient String __type;
}
