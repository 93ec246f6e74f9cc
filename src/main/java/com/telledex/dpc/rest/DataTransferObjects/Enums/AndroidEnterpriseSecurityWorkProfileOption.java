/*
 * Two work-profile security choices with integer codes 0 and 1, equal to their ordinal positions.
 */
package com.telledex.dpc.rest.DataTransferObjects.Enums;

public enum AndroidEnterpriseSecurityWorkProfileOption
{
    UseFromCommon(0),
    UseCustom(1);

    private int value;

    AndroidEnterpriseSecurityWorkProfileOption(int value)
    {
        this.value = value;
    }

    public int getValue()
    {
        return value;
    }
}
