/*
 * Outcome of a controller run: success or failure, an ErrorCode, a message, whether it may be
 * retried, and whether a retry skips the error counter. The static factories build the standard
 * shapes. success gives OK with an empty message. Each failure factory goes through
 * getControllerExecutionResult, which sets success and retriable to false, and the failed
 * overloads then adjust retriable and the counter flag. Setters allow later changes.
 */
package com.telledex.dpc.common.model.results;

import com.telledex.dpc.rest.DataTransferObjects.Enums.ErrorCode;

public class ControllerExecutionResult {
    private boolean ignoreErrorCounterOnRetry;
    private boolean retriable;
    private String errorMessage = "";
    /**
     * With the implicit no-argument constructor, an instance reports failure with
     * JobHasFailedSteps and an empty message, since success defaults to false; every factory
     * overwrites this code.
     */
    private ErrorCode errorCode = ErrorCode.JobHasFailedSteps;
    private boolean success;

    public static ControllerExecutionResult failed(ErrorCode errorCode) {
        ControllerExecutionResult result = getControllerExecutionResult("", errorCode);
        result.retriable = false;
        return result;
    }

    public static ControllerExecutionResult failed(String errorMessage) {
        ControllerExecutionResult result = getControllerExecutionResult(errorMessage, ErrorCode.JobHasFailedSteps);
        result.retriable = false;
        return result;
    }

    public static ControllerExecutionResult failed(String errorMessage, boolean retriable) {
        ControllerExecutionResult result = getControllerExecutionResult(errorMessage, ErrorCode.JobHasFailedSteps);
        result.retriable = retriable;
        // The one- and two-argument overloads also leave ignoreErrorCounterOnRetry false, here set
        // explicitly and there by default.
        result.ignoreErrorCounterOnRetry = false;
        return result;
    }

    /**
     * Example: failed("timeout", true, true) gives success false, retriable true,
     * ignoreErrorCounterOnRetry true and code JobHasFailedSteps.
     */
    public static ControllerExecutionResult failed(String errorMessage, boolean retriable, boolean ignoreErrorCounterOnRetry) {
        ControllerExecutionResult result = getControllerExecutionResult(errorMessage, ErrorCode.JobHasFailedSteps);
        result.retriable = retriable;
        result.ignoreErrorCounterOnRetry = ignoreErrorCounterOnRetry;
        return result;
    }

    private static ControllerExecutionResult getControllerExecutionResult(String errorMessage, ErrorCode errorCode) {
        ControllerExecutionResult result = new ControllerExecutionResult();
        result.success = false;
        result.retriable = false;
        result.errorCode = errorCode;
        // The message is stored as given, so a null argument replaces the empty default with null.
        result.setErrorMessage(errorMessage);
        return result;
    }

    /**
     * Unlike the failed overloads, this keeps the helper's defaults: not retriable, counter flag
     * false, code ErrorUninstallingProfile.
     */
    public static ControllerExecutionResult profileUninstallFailed(String errorMessage) {
        return getControllerExecutionResult(errorMessage, ErrorCode.ErrorUninstallingProfile);
    }

    /**
     * Sets every flag explicitly, so the result never depends on field defaults.
     */
    public static ControllerExecutionResult success() {
        ControllerExecutionResult result = new ControllerExecutionResult();
        result.success = true;
        result.retriable = false;
        result.ignoreErrorCounterOnRetry = false;
        result.errorCode = ErrorCode.OK;
        result.setErrorMessage("");
        return result;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public boolean isIgnoreErrorCounterOnRetry() {
        return ignoreErrorCounterOnRetry;
    }

    public boolean isRetriable() {
        return retriable;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setErrorCode(ErrorCode errorCode) {
        this.errorCode = errorCode;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public void setRetriable(boolean retriable) {
        this.retriable = retriable;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }
}
