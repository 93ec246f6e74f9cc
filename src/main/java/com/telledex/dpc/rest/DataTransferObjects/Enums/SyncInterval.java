/*
 * Sync frequency choices. Positive codes equal the span in minutes (FourHours is 4 × 60 = 240),
 * while the negative codes mark the two modes without a timer.
 */
package com.telledex.dpc.rest.DataTransferObjects.Enums;

public enum SyncInterval {
    FiveMinutes(5),
    TenMinutes(10),
    FifteenMinutes(15),
    ThirtyMinutes(30),
    OneHour(60),
    FourHours(240),
    TwelveHours(720),
    AutomaticPush(-2),
    Never(-1);

    private int value;

    SyncInterval(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
