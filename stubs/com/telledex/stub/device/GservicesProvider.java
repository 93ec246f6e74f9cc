/*
 * Stand-in for the gservices content provider of Google Services Framework
 * (content://com.google.android.gsf.gservices), which comes with Google's apps on a device and which
 * Robolectric lacks. It answers a query for keys with (key, value) rows; "android_id" is the id that
 * checkin assigns, kept as a decimal number: here made at the first query and kept while the provider
 * lives. The host (tests, the app runner) registers it under its authority.
 */
package com.telledex.stub.device;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.security.SecureRandom;

public class GservicesProvider extends ContentProvider {
    public static final String AUTHORITY = "com.google.android.gsf.gservices";
    private String androidId;

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(new String[]{"key", "value"});
        for (String key : selectionArgs != null ? selectionArgs : new String[0]) {
            if (key.equals("android_id")) {
                if (androidId == null) {
                    androidId = Long.toString(new SecureRandom().nextLong() & Long.MAX_VALUE);
                }
                cursor.addRow(new Object[]{key, androidId});
            }
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
