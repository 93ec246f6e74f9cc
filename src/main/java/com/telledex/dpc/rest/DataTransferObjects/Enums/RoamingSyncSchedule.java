/*
 * Roaming sync choices: Manual as 0 and UseSyncSettings as 1.
 */
package com.telledex.dpc.rest.DataTransferObjects.Enums;

public enum RoamingSyncSchedule
{
    Manual(0),
    UseSyncSettings(1);

    private int value;

    RoamingSyncSchedule(int value)
    {
        this.value = value;
    }

    public int getValue()
    {
        return value;
    }
}
