/*
 * Declares insertion, listing and deletion of WiFiSuggestionsInstalled records, with deletion
 * either by SSID and BSSID pair or of all records.
 */
package com.telledex.dpc.persistence.daos;

import com.telledex.dpc.persistence.entities.WiFiSuggestionsInstalled;

import java.util.List;

public interface WiFiSuggestionsInstalledDAO {

    long insert(WiFiSuggestionsInstalled wifiSuggestion);

    List<WiFiSuggestionsInstalled> getAll();

    int deleteEntriesWith(String networkSsid, String networkBssid);

    int deleteAll();
}
