/*
 * Declares an empty abstract class; it has no fields or methods.
 */
package com.telledex.dpc.common;

public abstract
class NotificationUtil$$ExternalSyntheticApiModelOutline1
{
}
