/*
 * Builds a NotificationChannel from an id, a user-visible name and an importance level.
 */
package com.renbenia.kaoqin;

import android.app.NotificationChannel;

public final class NativeAppBridge$$ExternalSyntheticApiModelOutline0 {
    public static NotificationChannel m(String id, CharSequence name, int importance) {
        return new NotificationChannel(id, name, importance);
    }
}
