/*
 * Declares an empty abstract class with no fields or methods.
 */
package com.telledex.dpc.receiver;

public abstract class PolicyUpdateReceiver$$ExternalSyntheticApiModelOutline0 {}
