/*
 * App management list kinds with codes 0 and 1, plus Any coded as -1.
 */
package com.telledex.dpc.rest.DataTransferObjects.Enums;

public enum AppMgmtListType
{
    Whitelist(0),
    Blacklist(1),
    Any(-1);

    private int value;

    AppMgmtListType(int value)
    {
        this.value = value;
    }

    public int getValue()
    {
        return value;
    }
}
