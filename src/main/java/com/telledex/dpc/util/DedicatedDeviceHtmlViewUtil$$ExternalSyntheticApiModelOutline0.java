package com.telledex.dpc.util;

/**
 * Holds no members.
 */
public abstract class DedicatedDeviceHtmlViewUtil$$ExternalSyntheticApiModelOutline0 {
}
