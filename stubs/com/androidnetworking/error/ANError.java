/*
 * Stand-in for Fast Android Networking's error (see AndroidNetworking). The error code is the HTTP
 * status, or 0 when no response came back.
 */
package com.androidnetworking.error;

import okhttp3.Response;

public class ANError extends Exception {
    private int errorCode;
    private String errorBody;
    private String errorDetail;
    private Response response;

    public ANError() {
    }

    public ANError(Throwable throwable) {
        super(throwable);
        errorDetail = "connectionError";
    }

    public ANError(String message, Response response) {
        super(message);
        this.response = response;
        if (response != null) {
            errorCode = response.code();
        }
    }

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public String getErrorBody() {
        return errorBody;
    }

    public void setErrorBody(String errorBody) {
        this.errorBody = errorBody;
    }

    public String getErrorDetail() {
        return errorDetail;
    }

    public void setErrorDetail(String errorDetail) {
        this.errorDetail = errorDetail;
    }

    public Response getResponse() {
        return response;
    }
}
