package com.telledex.dpc.wrapper;

import com.telledex.dpc.rest.DataTransferObjects.AndroidJobstepResult;
import com.telledex.dpc.rest.DataTransferObjects.Enums.ErrorCode;

/**
 * A step result that also carries the legacy error text; Util.adaptErrorCodeAndTextToServerVersion
 * merges it into DetailedError. It inherits $type from AndroidJobstepResult.
 */
public class AndroidJobstepResultWrapper extends AndroidJobstepResult {
    public String LegacyError;

    /**
     * Sets only the error code and the legacy text. Other inherited fields keep their defaults.
     */
    public AndroidJobstepResultWrapper(ErrorCode errorCode, String legacyError) {
        this.ErrorCodeForStep = errorCode;
        this.LegacyError = legacyError;
    }
}
