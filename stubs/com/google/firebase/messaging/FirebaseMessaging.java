/*
 * Stand-in for Firebase Cloud Messaging (com.google.firebase:firebase-messaging), which needs
 * Google Play services and Google's servers. The push token is made on this device: an id made once
 * per install, then per sender id a random part; both are kept in this app's private preferences
 * until deleteToken. A sender id that is not a number (a Google project number) is refused with
 * "INVALID_SENDER". A new token is handed to the app's FirebaseMessagingService (onNewToken).
 */
package com.google.firebase.messaging;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.util.Base64;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import java.io.IOException;
import java.security.SecureRandom;

public class FirebaseMessaging {
    private static final SecureRandom random = new SecureRandom();

    private final Context context;
    private final String senderId;

    private FirebaseMessaging(FirebaseApp app) {
        context = app.getApplicationContext();
        senderId = app.getOptions().getGcmSenderId();
    }

    /** Throws IllegalStateException while no default FirebaseApp is initialized. */
    public static FirebaseMessaging getInstance() {
        return new FirebaseMessaging(FirebaseApp.getInstance());
    }

    public Task<String> getToken() {
        if (senderId == null || !senderId.matches("[0-9]+")) {
            return Tasks.forException(new IOException("INVALID_SENDER"));
        }
        String token;
        synchronized (FirebaseMessaging.class) {
            SharedPreferences prefs = preferences();
            String installationId = prefs.getString("installation_id", null);
            if (installationId == null) {
                installationId = randomPart(16);
                prefs.edit().putString("installation_id", installationId).commit();
            }
            token = prefs.getString("token." + senderId, null);
            if (token != null) {
                return Tasks.forResult(token);
            }
            token = installationId + ":" + randomPart(48);
            prefs.edit().putString("token." + senderId, token).commit();
        }
        announceNewToken(token);
        return Tasks.forResult(token);
    }

    public Task<Void> deleteToken() {
        synchronized (FirebaseMessaging.class) {
            preferences().edit().remove("token." + senderId).commit();
        }
        return Tasks.forResult(null);
    }

    private SharedPreferences preferences() {
        return context.getSharedPreferences("com.google.firebase.messaging", Context.MODE_PRIVATE);
    }

    private static String randomPart(int bytes) {
        byte[] value = new byte[bytes];
        random.nextBytes(value);
        return Base64.encodeToString(value, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }

    /** Starts the app's service for FirebaseMessagingService.ACTION_MESSAGING_EVENT with the new token. */
    private void announceNewToken(String token) {
        Intent query = new Intent(FirebaseMessagingService.ACTION_MESSAGING_EVENT).setPackage(context.getPackageName());
        for (ResolveInfo service : context.getPackageManager().queryIntentServices(query, 0)) {
            context.startService(new Intent(FirebaseMessagingService.ACTION_NEW_TOKEN)
                    .setComponent(new ComponentName(service.serviceInfo.packageName, service.serviceInfo.name))
                    .putExtra("token", token));
        }
    }
}
