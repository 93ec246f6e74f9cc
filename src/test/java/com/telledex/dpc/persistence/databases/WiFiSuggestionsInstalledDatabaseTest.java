package com.telledex.dpc.persistence.databases;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.telledex.dpc.persistence.daos.WiFiSuggestionsInstalledDAO;
import com.telledex.dpc.persistence.entities.WiFiSuggestionsInstalled;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;

import io.reactivex.Completable;
import io.reactivex.schedulers.Schedulers;

// Through the DAO as HardwareInventoryLogic and DebugMenuHelper reach it (still out of the build);
// off the main thread, which Room refuses.
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class) // TelledexDPCApplication is not in the build yet
public class WiFiSuggestionsInstalledDatabaseTest {

    private static WiFiSuggestionsInstalled suggestion(String ssid, String bssid) {
        WiFiSuggestionsInstalled suggestion = new WiFiSuggestionsInstalled();
        suggestion.setSsid(ssid);
        suggestion.setBssid(bssid);
        return suggestion;
    }

    @Test
    public void installedSuggestionsAreKeptAndRemovedBySsidAndBssid() {
        Completable.fromAction(() -> {
            WiFiSuggestionsInstalledDatabase database = WiFiSuggestionsInstalledDatabase.getInstance(RuntimeEnvironment.getApplication());
            database.clearAllTables(); // the instance outlives a test
            WiFiSuggestionsInstalledDAO dao = database.wiFiSuggestionsInstalledDAO();
            dao.insert(suggestion("office", "aa:bb:cc:dd:ee:ff"));
            dao.insert(suggestion("guest", null));

            List<WiFiSuggestionsInstalled> all = dao.getAll();
            assertEquals(2, all.size());
            assertEquals("aa:bb:cc:dd:ee:ff", all.get(0).getBssid());

            assertEquals(1, dao.deleteEntriesWith("office", "aa:bb:cc:dd:ee:ff"));
            assertEquals(1, dao.deleteAll());
        }).subscribeOn(Schedulers.io()).blockingAwait();
    }
}
