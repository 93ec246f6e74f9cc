package com.telledex.dpc.persistence.databases;

import android.content.Context;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;

import com.telledex.dpc.persistence.daos.WiFiConfDataWrapperDAO;
import com.telledex.dpc.persistence.entities.WiFiConfDataWrapper;

/**
 * Room database holding the WiFiConfDataWrapper table; one instance per process.
 */
@Database(entities = {WiFiConfDataWrapper.class}, version = 1, exportSchema = false)
public abstract class WiFiConfDataWrapperDatabase extends RoomDatabase {

    // volatile, so a thread that passes the first null check without taking the lock still sees a
    // fully built instance.
    private static volatile WiFiConfDataWrapperDatabase instance;

    public abstract WiFiConfDataWrapperDAO wiFiConfDataWrapperDAO();

    // The lock is taken only while instance is still null, so at most one database is built per
    // process.
    public static WiFiConfDataWrapperDatabase getInstance(Context context) {
        if (instance == null) {
            synchronized (WiFiConfDataWrapperDatabase.class) {
                if (instance == null) {
                    // The application context is stored rather than the caller's, so the singleton
                    // never holds on to an activity or service.
                    instance = Room.databaseBuilder(context.getApplicationContext(), WiFiConfDataWrapperDatabase.class, "WiFiConfDataWrapperDatabase")
                            .build();
                }
            }
        }
        return instance;
    }
}
