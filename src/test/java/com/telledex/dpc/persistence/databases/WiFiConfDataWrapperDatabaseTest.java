package com.telledex.dpc.persistence.databases;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.telledex.dpc.common.model.wifi.WiFiConfData;
import com.telledex.dpc.persistence.daos.WiFiConfDataWrapperDAO;
import com.telledex.dpc.persistence.entities.WiFiConfDataWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import io.reactivex.Completable;
import io.reactivex.schedulers.Schedulers;

// Through the DAO as ControllerWiFi calls it (still out of the build); off the main thread, which
// Room refuses.
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class) // TelledexDPCApplication is not in the build yet
public class WiFiConfDataWrapperDatabaseTest {

    @Test
    public void pendingWiFiConfigurationIsKeptAndCounted() {
        Completable.fromAction(() -> {
            WiFiConfDataWrapperDatabase database = WiFiConfDataWrapperDatabase.getInstance(RuntimeEnvironment.getApplication());
            database.clearAllTables(); // the instance outlives a test
            WiFiConfDataWrapperDAO dao = database.wiFiConfDataWrapperDAO();
            WiFiConfData conf = new WiFiConfData();
            conf.setSsid("office");
            long id = dao.insert(new WiFiConfDataWrapper("wifi-profile", "E1", conf));

            assertEquals(Integer.valueOf(1), dao.getCountAsync().blockingGet());
            WiFiConfDataWrapper stored = dao.getAll().get(0);
            assertEquals(id, stored.getUid());
            assertEquals("office", stored.getWiFiConfData().getSsid());

            assertEquals(1, dao.deleteAllWith("wifi-profile", "E1"));
            assertEquals(Integer.valueOf(0), dao.getCount());
        }).subscribeOn(Schedulers.io()).blockingAwait();
    }
}
