/*
 * System update policy choices coded 0 to 3 in declaration order, with Default as 0 and Automatic
 * as 3.
 */
package com.telledex.dpc.rest.DataTransferObjects.Enums;

public enum AndroidEnterpriseSystemUpdatePolicy
{
    Default(0),
    Postpone(1),
    Windowed(2),
    Automatic(3);

    private int value;

    AndroidEnterpriseSystemUpdatePolicy(int value)
    {
        this.value = value;
    }

    public int getValue()
    {
        return value;
    }
}
