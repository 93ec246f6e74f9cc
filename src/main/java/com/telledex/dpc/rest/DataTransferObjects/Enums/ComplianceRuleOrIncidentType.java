/*
 * Compliance rule or incident kinds with integer codes 0 to 8 in declaration order, so each code
 * equals its ordinal().
 */
package com.telledex.dpc.rest.DataTransferObjects.Enums;

public enum ComplianceRuleOrIncidentType
{
    Unknown(0),
    Jailbreak(1),
    BlacklistedApp(2),
    WhitelistedApp(3),
    MissingApp(4),
    OutdatedInfo(5),
    OS(6),
    GeoFence(7),
    InvalidVersionApp(8);

    private int value;

    ComplianceRuleOrIncidentType(int value)
    {
        this.value = value;
    }

    public int getValue()
    {
        return value;
    }
}
