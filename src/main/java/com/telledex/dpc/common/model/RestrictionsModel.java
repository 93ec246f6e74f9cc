/*
 * Describes one restriction: its name, a default boolean value, an hwInvName string, whether it
 * applies to profile owners, device owners or both, and a minimum server version. Only the default
 * value can change after construction. The Both and Only getters are derived from the two owner
 * flags rather than stored.
 */
package com.telledex.dpc.common.model;

public class RestrictionsModel {
    private String restrictionName;
    private boolean defaultValue;
    private boolean worksOnProfileOwner;
    private boolean worksOnDeviceOwner;
    /**
     * Stays 0 unless the constructor receives at least one minimum server version.
     */
    private int minServerVersion = 0;
    private String hwInvName;

    public RestrictionsModel(String restrictionName, boolean defaultValue, String hwInvName, boolean worksOnProfileOwner, boolean worksOnDeviceOwner, int... minServerVersions) {
        this.restrictionName = restrictionName;
        this.defaultValue = defaultValue;
        this.hwInvName = hwInvName;
        this.worksOnProfileOwner = worksOnProfileOwner;
        this.worksOnDeviceOwner = worksOnDeviceOwner;
        // The varargs make the version optional: with none it stays 0, and with several only the
        // first counts, e.g. passing 5 and 9 stores 5.
        if (minServerVersions.length > 0)
            minServerVersion = minServerVersions[0];
    }

    public boolean getDefaultValue() {
        return defaultValue;
    }

    public String getHwInvName() {
        return hwInvName;
    }

    public int getMinServerVersion() {
        return minServerVersion;
    }

    public String getRestrictionName() {
        return restrictionName;
    }

    /**
     * Example: device true and profile false gives WorksOnDeviceOwnerOnly true and WorksOnBoth
     * false; with both flags false, all three derived getters return false.
     */
    public boolean getWorksOnBoth() {
        return worksOnDeviceOwner && worksOnProfileOwner;
    }

    public boolean getWorksOnDeviceOwner() {
        return worksOnDeviceOwner;
    }

    public boolean getWorksOnDeviceOwnerOnly() {
        return worksOnDeviceOwner && !worksOnProfileOwner;
    }

    public boolean getWorksOnProfileOwner() {
        return worksOnProfileOwner;
    }

    public boolean getWorksOnProfileOwnerOnly() {
        return worksOnProfileOwner && !worksOnDeviceOwner;
    }

    public void setDefaultValue(boolean defaultValue) {
        this.defaultValue = defaultValue;
    }
}
