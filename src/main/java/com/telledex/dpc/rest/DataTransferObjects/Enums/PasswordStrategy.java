/*
 * Password handling choices keep, change and reset, coded 1, 2 and 3.
 */
package com.telledex.dpc.rest.DataTransferObjects.Enums;

public enum PasswordStrategy
{
    keep(1),
    change(2),
    reset(3);

    private int value;

    PasswordStrategy(int value)
    {
        this.value = value;
    }

    public int getValue()
    {
        return value;
    }
}
