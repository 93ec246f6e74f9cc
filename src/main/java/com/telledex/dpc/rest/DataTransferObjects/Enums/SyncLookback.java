/*
 * Sync history windows identified by sequential codes 1 to 6; the codes are not day counts, since
 * ThreeDays is 2.
 */
package com.telledex.dpc.rest.DataTransferObjects.Enums;

public enum SyncLookback {
    OneDay(1),
    ThreeDays(2),
    OneWeek(3),
    TwoWeeks(4),
    OneMonth(5),
    All(6);

    private int value;

    SyncLookback(int value) {
        this.value = value;
    }

    public int getValue() {
        return this.value;
    }
}
