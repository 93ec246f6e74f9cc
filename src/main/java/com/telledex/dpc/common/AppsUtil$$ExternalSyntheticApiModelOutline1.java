/*
 * Declares an empty abstract class; it holds no members at all.
 */
package com.telledex.dpc.common;

public abstract class AppsUtil$$ExternalSyntheticApiModelOutline1 {
}
