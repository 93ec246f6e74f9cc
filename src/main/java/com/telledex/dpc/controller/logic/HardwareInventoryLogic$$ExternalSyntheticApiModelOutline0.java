/*
 * An empty abstract class with no fields, methods or behavior of its own.
 */
package com.telledex.dpc.controller.logic;

public abstract class HardwareInventoryLogic$$ExternalSyntheticApiModelOutline0 {
}
