package com.telledex.dpc.persistence.databases;

import android.content.Context;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;

import com.telledex.dpc.persistence.daos.ExecutionResultDao;
import com.telledex.dpc.persistence.entities.ExecutionResultEntity;

/**
 * Room database holding the ExecutionResultEntity table; one instance per process.
 */
@Database(entities = {ExecutionResultEntity.class}, version = 1, exportSchema = false)
public abstract class ExecutionResultDatabase extends RoomDatabase {

    private static volatile ExecutionResultDatabase instance;

    public abstract ExecutionResultDao executionResultDao();

    // This is double-checked locking on the volatile field, so at most one database is created per
    // process.
    public static ExecutionResultDatabase getInstance(Context context) {
        if (instance == null) {
            synchronized (ExecutionResultDatabase.class) {
                if (instance == null) {
                    // The application context keeps the singleton from holding an activity. The
                    // name given here is the database file name.
                    instance = Room.databaseBuilder(context.getApplicationContext(), ExecutionResultDatabase.class, "ExecutionResultDatabase")
                            .build();
                }
            }
        }
        return instance;
    }
}
