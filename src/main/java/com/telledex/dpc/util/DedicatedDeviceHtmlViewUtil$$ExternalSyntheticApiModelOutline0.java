package com.telledex.dpc.util;

/**
 * Holds no members and is not referenced by the code here.
 */
public abstract class DedicatedDeviceHtmlViewUtil$$ExternalSyntheticApiModelOutline0 {
}
