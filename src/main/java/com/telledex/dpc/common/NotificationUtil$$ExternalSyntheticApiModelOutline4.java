/*
 * Holds a single static init method whose empty body does nothing.
 */
package com.telledex.dpc.common;

public abstract
class NotificationUtil$$ExternalSyntheticApiModelOutline4
{

    public static void init() {

    }
}
