/*
 * Exchange account settings: server address, domain, user name, email and display name, an account
 * GUID, a scepEntry string, and flags for SSL and for deleting the profile.
 */
package com.telledex.dpc.rest.DataTransferObjects;

public class GenericExchangeSettings {
    public transient String __type;
    public String accountGuid;
    public boolean deleteExchangeProfile;
    public String exchangeDisplayName;
    public String exchangeDomain;
    public String exchangeEmailAddress;
    public String exchangeServerAddress;
    public String exchangeUsername;
    public String scepEntry;
    public boolean sslEncryption;
    public String $type = "Telledex.Bms.Common.Profile.GenericExchangeSettings, Telledex.Bms.Common";
}
