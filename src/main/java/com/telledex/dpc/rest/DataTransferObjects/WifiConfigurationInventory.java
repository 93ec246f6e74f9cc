package com.telledex.dpc.rest.DataTransferObjects;

import java.util.ArrayList;

/**
 * Describes one saved Wi-Fi network: five string lists of allowed algorithms, ciphers, key
 * management and protocols, plus SSID, BSSID, a hidden flag, an int priority and a status string.
 * The lists start empty, so a new instance can be filled without null checks.
 */
public class WifiConfigurationInventory {
    public ArrayList<String> allowedAuthAlogrithms = new ArrayList<>();
    public ArrayList<String> allowedGroupCiphers = new ArrayList<>();
    public ArrayList<String> allowedKeyManagement = new ArrayList<>();
    public ArrayList<String> allowedPairwiseCiphers = new ArrayList<>();
    public ArrayList<String> allowedProtocols = new ArrayList<>();
    public String $type = "Telledex.Bms.Endpoints.Android.WifiConfigurationInventory, bServer";
    public String BSSID;
    public String SSID;
    public boolean hidden;
    public int priority;
    public String status;
    public transient String __type;
}
