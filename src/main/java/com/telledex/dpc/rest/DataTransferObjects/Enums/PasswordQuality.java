/*
 * Password quality levels with codes 1 to 5 and unknown at -1, with no constant for 0.
 */
package com.telledex.dpc.rest.DataTransferObjects.Enums;

public enum PasswordQuality
{
    complex(1),
    alphanumeric(2),
    alphabetic(3),
    numeric(4),
    something(5),
    unknown(-1);

    private int value;

    PasswordQuality(int value)
    {
        this.value = value;
    }

    public int getValue()
    {
        return value;
    }
}
