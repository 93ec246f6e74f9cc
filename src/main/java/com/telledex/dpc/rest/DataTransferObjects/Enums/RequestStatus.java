/*
 * Request outcomes Failure as 0, Success as 1 and Unknown as -1.
 */
package com.telledex.dpc.rest.DataTransferObjects.Enums;

public enum RequestStatus
{
    Failure(0),
    Success(1),
    Unknown(-1);

    private int value;

    RequestStatus(int value)
    {
        this.value = value;
    }

    public int getValue()
    {
        return value;
    }
}
