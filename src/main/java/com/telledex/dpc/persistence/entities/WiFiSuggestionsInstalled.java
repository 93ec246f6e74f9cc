package com.telledex.dpc.persistence.entities;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * Room entity recording a Wi-Fi suggestion the app has installed, by SSID and BSSID.
 */
@Entity
public class WiFiSuggestionsInstalled {

    // Room assigns this on insert when it is still 0.
    @PrimaryKey(autoGenerate = true)
    private int uid;
    /**
     * Both may be null. The entity declares no unique index, so the same SSID and BSSID pair can
     * be stored twice.
     */
    private String ssid;
    private String bssid;

    /**
     * Room needs this no-argument constructor and the setters to build rows.
     */
    public WiFiSuggestionsInstalled() {
        // needed for room class instantiation
    }

    public String getBssid() {
        return bssid;
    }

    public String getSsid() {
        return ssid;
    }

    public int getUid() {
        return uid;
    }

    public void setBssid(String bssid) {
        this.bssid = bssid;
    }

    public void setSsid(String ssid) {
        this.ssid = ssid;
    }

    public void setUid(int uid) {
        this.uid = uid;
    }
}
