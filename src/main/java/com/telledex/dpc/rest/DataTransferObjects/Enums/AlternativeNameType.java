/*
 * Alternative-name kinds with sparse integer codes (0, 2, 3, 7), so getValue() differs from
 * ordinal() after None.
 */
package com.telledex.dpc.rest.DataTransferObjects.Enums;

public enum AlternativeNameType
{
    None(0),
    RFC822Name(2),
    DNSName(3),
    URI(7);

    private int value;

    AlternativeNameType(int value)
    {
        this.value = value;
    }

    public int getValue()
    {
        return value;
    }
}
