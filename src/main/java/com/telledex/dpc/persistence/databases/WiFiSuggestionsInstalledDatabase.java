package com.telledex.dpc.persistence.databases;

import android.content.Context;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;

import com.telledex.dpc.persistence.daos.WiFiSuggestionsInstalledDAO;
import com.telledex.dpc.persistence.entities.WiFiSuggestionsInstalled;

/**
 * Room database holding the WiFiSuggestionsInstalled table; one instance per process.
 */
@Database(entities = {WiFiSuggestionsInstalled.class}, version = 2, exportSchema = false)
public abstract class WiFiSuggestionsInstalledDatabase extends RoomDatabase {

    // volatile, so the unlocked first check in getInstance never sees a half-built database.
    private static volatile WiFiSuggestionsInstalledDatabase instance;

    public abstract WiFiSuggestionsInstalledDAO wiFiSuggestionsInstalledDAO();

    public static WiFiSuggestionsInstalledDatabase getInstance(Context context) {
        if (instance == null) {
            synchronized (WiFiSuggestionsInstalledDatabase.class) {
                if (instance == null) {
                    // The file name differs from the other database's, so the two never share a
                    // file. Destructive fallback deletes every stored row whenever the version
                    // changes without a migration.
                    instance = Room.databaseBuilder(context.getApplicationContext(), WiFiSuggestionsInstalledDatabase.class, "WiFiSuggestionsInstalledDatabase")
                            // version 2 comes with no migration from 1: an older file is recreated
                            .fallbackToDestructiveMigration()
                            .build();
                }
            }
        }
        return instance;
    }
}
