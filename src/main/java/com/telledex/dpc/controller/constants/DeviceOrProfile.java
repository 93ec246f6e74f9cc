package com.telledex.dpc.controller.constants;

/**
 * Tells whether something applies to the device, the profile or neither.
 */
public enum DeviceOrProfile {
    /**
     * Default for entries that are tied neither to the device nor to the profile.
     */
    UNDEFINED,
    DEVICE,
    PROFILE
}
