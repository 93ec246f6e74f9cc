/*
 * SCEP request outcomes with integer codes: COMMON_ERROR 0, SUCCESS 1, PENDING 2 and FAILED 3.
 */
package com.telledex.dpc.rest.DataTransferObjects.Enums;

public enum SCEPRequestStatus {
    COMMON_ERROR(0),
    SUCCESS(1),
    PENDING(2),
    FAILED(3);

    private int value;

    SCEPRequestStatus(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
