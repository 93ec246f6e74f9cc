/*
 * Retrieval size choices from HeadersOnly to All, with integer codes 0 to 9 rising with the size.
 */
package com.telledex.dpc.rest.DataTransferObjects.Enums;

public enum RetrivalSize {
    HeadersOnly(0),
    HalfKB(1),
    OneKB(2),
    TwoKB(3),
    FiveKB(4),
    TenKB(5),
    TwentyKB(6),
    FiftyKB(7),
    HundredKB(8),
    All(9);

    private int value;

    RetrivalSize(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

}
