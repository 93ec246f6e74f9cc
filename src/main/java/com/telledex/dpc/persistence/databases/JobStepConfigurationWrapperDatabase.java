package com.telledex.dpc.persistence.databases;

import android.content.Context;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;

import com.telledex.dpc.persistence.daos.JobStepConfigurationWrapperDao;
import com.telledex.dpc.persistence.entities.JobStepConfigurationWrapper;

/**
 * Room database holding the JobStepConfigurationWrapper table; one instance per process.
 */
@Database(entities = {JobStepConfigurationWrapper.class}, version = 1, exportSchema = false)
public abstract class JobStepConfigurationWrapperDatabase extends RoomDatabase {

    private static volatile JobStepConfigurationWrapperDatabase instance;

    public abstract JobStepConfigurationWrapperDao jobStepConfigurationWrapperDao();

    // Double-checked locking: the volatile instance and the recheck under the class lock mean that
    // concurrent first callers all get the same database.
    public static JobStepConfigurationWrapperDatabase getInstance(Context context) {
        if (instance == null) {
            synchronized (JobStepConfigurationWrapperDatabase.class) {
                if (instance == null) {
                    // The application context is used so that the long-lived singleton never
                    // retains an activity. The name string is also the database file name.
                    instance = Room.databaseBuilder(context.getApplicationContext(), JobStepConfigurationWrapperDatabase.class, "JobStepConfigurationWrapperDatabase")
                            .build();
                }
            }
        }
        return instance;
    }
}
