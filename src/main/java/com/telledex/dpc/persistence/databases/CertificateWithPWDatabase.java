package com.telledex.dpc.persistence.databases;

import android.content.Context;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;

import com.telledex.dpc.persistence.daos.CertificateWithPWDao;
import com.telledex.dpc.persistence.entities.CertificateWithPW;

/**
 * Room database holding the CertificateWithPW table; one instance per process.
 */
@Database(entities = {CertificateWithPW.class}, version = 1, exportSchema = false)
public abstract class CertificateWithPWDatabase extends RoomDatabase {

    private static volatile CertificateWithPWDatabase instance;

    public abstract CertificateWithPWDao certificateWithPWDao();

    // The volatile field and the second null check under the class lock mean that at most one
    // database is built, even when threads race on the first call.
    public static CertificateWithPWDatabase getInstance(Context context) {
        if (instance == null) {
            synchronized (CertificateWithPWDatabase.class) {
                if (instance == null) {
                    // The application context is used so that the process-wide instance never
                    // holds on to an activity. The name is also the database file name.
                    instance = Room.databaseBuilder(context.getApplicationContext(), CertificateWithPWDatabase.class, "CertificateWithPWDatabase")
                            .build();
                }
            }
        }
        return instance;
    }
}
