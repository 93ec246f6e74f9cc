/*
 * Lists enrollment modes, each paired with a legacy string, and parses text first by exact
 * constant name, then by case-insensitive legacy value, falling back to Unknown.
 */
package com.telledex.dpc.common.model;

public enum EnrollmentMode {
    Unknown(""),
    FullyManagedDevice("DeviceOwner"),
    WorkProfile("ProfileOwner"),
    DedicatedDevice("DedicatedDevice"),
    ZeroTouchAskUser("ZeroTouchAskUser"),
    WorkProfileOnCompanyOwned("WorkProfileOnCompanyOwned");

    private final String legacyValue;
    EnrollmentMode(String legacyValue) {
        this.legacyValue = legacyValue;
    }

    public static EnrollmentMode Parse(String text) {
        EnrollmentMode result = Unknown;

        try {
            // Enum.valueOf is case-sensitive and throws on null or unmatched text; the exception
            // is swallowed so the legacy loop runs, e.g. "DeviceOwner" fails here but matches
            // FullyManagedDevice below.
            result = Enum.valueOf(EnrollmentMode.class, text);
            return result;
        }
        catch (Exception e) { // NOSONAR(squid:S1166)
            // No action required
        }

        // fall back to matching the legacy value
        for (EnrollmentMode candidate : EnrollmentMode.values()) {
            // "dedicateddevice" matches DedicatedDevice here because its legacy value equals its
            // name, while "workprofile" yields Unknown; empty text matches Unknown's empty value,
            // and null matches nothing.
            if (candidate.getLegacyValueValue().equalsIgnoreCase(text)) {
                result = candidate;
                break;
            }
        }

        return result;
    }

    public String getLegacyValueValue() {
        return legacyValue;
    }
}
