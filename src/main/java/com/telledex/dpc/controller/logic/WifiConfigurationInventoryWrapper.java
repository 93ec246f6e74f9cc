/*
 * Matches Wi-Fi inventory entries by network identity alone, so two entries with the same SSID and
 * BSSID compare equal whatever their other fields hold.
 */
package com.telledex.dpc.controller.logic;

import com.telledex.dpc.rest.DataTransferObjects.WifiConfigurationInventory;

import java.util.Locale;

/**
 * Wrapper class to overwrite the Equals-Method of the parent class.
 */
class WifiConfigurationInventoryWrapper extends WifiConfigurationInventory
{
    @Override
    public boolean equals(final Object _obj)
    {
        if(_obj instanceof WifiConfigurationInventory)
        {
            final WifiConfigurationInventory inventory = (WifiConfigurationInventory)_obj;

            // Compare only SSID and BSSID
            final String thisSsid = this.SSID == null ? "" : this.SSID;
            final String thisBssid = this.BSSID == null ? "" : this.BSSID;
            // Only the other side is normalized: its SSID "\"Office\"" becomes "Office" and its
            // BSSID is upper-cased, while a null on either side counts as an empty string.
            final String otherSsid = inventory.SSID != null ? inventory.SSID.replace("\"", "") : "";
            final String otherBssid = inventory.BSSID != null ? inventory.BSSID.toUpperCase(Locale.US) : "";

            return thisSsid.equals(otherSsid) && thisBssid.equals(otherBssid);
        }

        // Objects that are not inventory entries fall back to the parent's comparison.
        return super.equals(_obj);
    }
}
