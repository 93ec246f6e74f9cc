/*
 * Three permission grant states coded 1 to 3, with permission_default as 1.
 */
package com.telledex.dpc.rest.DataTransferObjects.Enums;

public enum PermissionGrantState
{
    permission_default(1),
    permission_grant(2),
    permission_deny(3);

    private int value;

    PermissionGrantState(int value)
    {
        this.value = value;
    }

    public int getValue()
    {
        return value;
    }
}
