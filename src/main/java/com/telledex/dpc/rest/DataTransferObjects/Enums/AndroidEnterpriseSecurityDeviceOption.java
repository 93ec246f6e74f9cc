/*
 * Three device security option choices, coded 0 to 2 in declaration order, so each code equals its
 * ordinal().
 */
package com.telledex.dpc.rest.DataTransferObjects.Enums;

public enum AndroidEnterpriseSecurityDeviceOption
{
    UseFromCommon(0),
    UseFromCommandAndSpecific(1),
    DoNotUse(2);

    private int value;

    AndroidEnterpriseSecurityDeviceOption(int value)
    {
        this.value = value;
    }

    public int getValue()
    {
        return value;
    }
}
