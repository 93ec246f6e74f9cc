/*
 * Runtime permission policies prompt, grant and deny with codes 1, 2 and 3.
 */
package com.telledex.dpc.rest.DataTransferObjects.Enums;

public enum PermissionPolicy
{
    prompt(1),
    grant(2),
    deny(3);

    private int value;

    PermissionPolicy(int value)
    {
        this.value = value;
    }

    public int getValue()
    {
        return value;
    }

}
