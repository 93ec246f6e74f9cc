/*
 * Integer codes for the app update policy, 0 to 3 in declaration order, with Default as 0.
 */
package com.telledex.dpc.rest.DataTransferObjects.Enums;

public enum AndroidEnterpriseAppUpdatePolicy
{
    Default(0),
    Always(1),
    WifiOnly(2),
    Never(3);

    private int value;

    AndroidEnterpriseAppUpdatePolicy(int value)
    {
        this.value = value;
    }

    public int getValue()
    {
        return value;
    }
}
