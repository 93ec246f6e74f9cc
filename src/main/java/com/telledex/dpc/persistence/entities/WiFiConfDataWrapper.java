/*
 * Persists a WiFiConfData through Room next to its profile identifier and entry id, with
 * profileIdentifier indexed for lookups by profile. The constructor serializes the data once with
 * a new Gson instance, and getWiFiConfData parses the payload into a new object on every call.
 * Edits to a returned object therefore reach the row only through a new wrapper or
 * setWiFiConfDataPayload.
 */
package com.telledex.dpc.persistence.entities;

import androidx.room.Entity;
import androidx.room.Index;
import androidx.room.PrimaryKey;

import com.telledex.dpc.common.model.wifi.WiFiConfData;
import com.google.gson.Gson;

/**
 * A wrapper to send and receive WiFiConfData objects.
 * The Data is stored as json string (payload) in the db.
 */
@Entity(indices = {@Index("profileIdentifier")})
public class WiFiConfDataWrapper {

    // Left at 0 until Room assigns an id on insert.
    @PrimaryKey(autoGenerate = true)
    private int uid;
    private String profileIdentifier;
    private String profileEntryId;
    private String wiFiConfDataPayload;

    /**
     * Empty constructor is needed for the room framework
     */
    public WiFiConfDataWrapper() {
        // needed for room class instantiation
    }

    public WiFiConfDataWrapper(String profileIdentifier, String profileEntryId, WiFiConfData wiFiConfData) {
        this.profileIdentifier = profileIdentifier;
        this.profileEntryId = profileEntryId;
        // Gson writes a null wiFiConfData as the JSON text null, which getWiFiConfData then reads
        // back as null.
        this.wiFiConfDataPayload = new Gson().toJson(wiFiConfData);
    }

    public String getProfileEntryId() {
        return profileEntryId;
    }

    public String getProfileIdentifier() {
        return profileIdentifier;
    }

    public int getUid() {
        return uid;
    }

    public WiFiConfData getWiFiConfData() {
        // A null payload also yields null here, rather than an empty configuration.
        return new Gson().fromJson(wiFiConfDataPayload, WiFiConfData.class);
    }

    public String getWiFiConfDataPayload() {
        return wiFiConfDataPayload;
    }

    public void setProfileEntryId(String profileEntryId) {
        this.profileEntryId = profileEntryId;
    }

    public void setProfileIdentifier(String profileIdentifier) {
        this.profileIdentifier = profileIdentifier;
    }

    public void setUid(int uid) {
        this.uid = uid;
    }

    public void setWiFiConfDataPayload(String wiFiConfDataPayload) {
        this.wiFiConfDataPayload = wiFiConfDataPayload;
    }
}
