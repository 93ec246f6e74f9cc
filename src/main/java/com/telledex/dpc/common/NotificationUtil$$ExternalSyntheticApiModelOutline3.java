/*
 * Holds one static helper that builds a NotificationChannel from an ID, a name and an importance
 * level.
 */
package com.telledex.dpc.common;

import android.app.NotificationChannel;

public abstract
class NotificationUtil$$ExternalSyntheticApiModelOutline3
{

    public static NotificationChannel create(String str, CharSequence charSequence, int i) {
        return new NotificationChannel(str, charSequence, i);
    }
}
