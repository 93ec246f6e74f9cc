/*
 * Enumerates notification kinds, each with a numeric id, whether it concerns the device, the
 * profile or neither, and a flag read through hideInDedicatedDeviceMode(). The ids run from 1 to
 * 19 in declaration order, and UNDEFINED stands apart with -1.
 */
package com.telledex.dpc.controller.constants;

public enum NotificationEnum {
    /**
     * This is the only negative id, and no constant uses 0, so an int that defaults to 0 never
     * matches a constant by id.
     */
    UNDEFINED(-1, DeviceOrProfile.UNDEFINED, true),
    WIFI_CONFIGURATION(1, DeviceOrProfile.UNDEFINED, true),
    COMPLIANCE(2, DeviceOrProfile.UNDEFINED, true),
    POLICY_DEVICE_DELETED(3, DeviceOrProfile.DEVICE, true),
    POLICY_PROFILE_DELETED(4, DeviceOrProfile.PROFILE, true),
    CHANGE_DEVICE_PASSWORD(5, DeviceOrProfile.DEVICE, true),
    CHANGE_PROFILE_PASSWORD(6,DeviceOrProfile.PROFILE, true),
    PASSWORD_DEVICE_FAILED(7, DeviceOrProfile.DEVICE, true),
    PASSWORD_PROFILE_FAILED(8,DeviceOrProfile.PROFILE, true),
    PASSWORD_DEVICE_EXPIRED(9, DeviceOrProfile.DEVICE, true),
    PASSWORD_PROFILE_EXPIRED(10,DeviceOrProfile.PROFILE, true),
    USER_IS_UNLOCKED(11,DeviceOrProfile.UNDEFINED, true),
    PERMISSION_NOTIFICATIONS(12, DeviceOrProfile.UNDEFINED, true),
    STOP_DEDICATED_DEVICE_MODE(13, DeviceOrProfile.UNDEFINED, true),
    BUTTON_LISTENER_FOREGROUND_SERVICE(14, DeviceOrProfile.DEVICE, true),
    START_DEDICATEDDEVICEMODE(15, DeviceOrProfile.DEVICE, true),
    BACKGROUND_LOCATION_PERMISSION(16, DeviceOrProfile.UNDEFINED, true),
    SHOW_NOTIFICATION_COMMAND(17, DeviceOrProfile.UNDEFINED, false),
    LOCATE_DEVICE_COMMAND(18, DeviceOrProfile.DEVICE, true),
    IMPROVE_LOCATION_ACCURACY_COMMAND(19, DeviceOrProfile.DEVICE, false);

    /**
     * Every constant has a distinct id, but it is not the ordinal: UNDEFINED has ordinal 0 and id
     * -1.
     */
    private final int id;
    private final DeviceOrProfile deviceOrProfile;
    /**
     * True for every constant except SHOW_NOTIFICATION_COMMAND and
     * IMPROVE_LOCATION_ACCURACY_COMMAND.
     */
    private final boolean hideInDedicatedDeviceMode;

    NotificationEnum(int id, DeviceOrProfile deviceOrProfile, boolean hideInDedicatedDeviceMode) {
        this.id = id;
        this.deviceOrProfile = deviceOrProfile;
        this.hideInDedicatedDeviceMode = hideInDedicatedDeviceMode;
    }

    public DeviceOrProfile getDeviceOrProfile() {
        return deviceOrProfile;
    }

    public int getId() { return id; }

    public boolean hideInDedicatedDeviceMode() {return hideInDedicatedDeviceMode;}
}
