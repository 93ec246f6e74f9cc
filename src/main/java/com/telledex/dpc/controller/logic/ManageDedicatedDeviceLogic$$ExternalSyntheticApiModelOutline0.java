/*
 * Declares an empty abstract class with no fields or methods.
 */
package com.telledex.dpc.controller.logic;

public abstract class ManageDedicatedDeviceLogic$$ExternalSyntheticApiModelOutline0 {}
