/*
 * Exchange account settings as a SpecificConfiguration subtype. Intervals, sizes and versions are
 * plain strings, so this class does no parsing or range checking. The booleans start false except
 * isNotify, syncContacts and syncCalendar, which start true.
 */
package com.telledex.dpc.rest.DataTransferObjects;

public class SSExchangeSpecificConfiguration extends SpecificConfiguration {
    public String $type = "Telledex.Bms.Common.Profile.ConfigurationDTOs.SpecificExtensions.SSExchangeSpecificConfiguration, Telledex.Bms.Common";
    public transient String __type;
    public boolean acceptAllCertificates;
    public boolean emailNotificationVibrate;
    public boolean isDefault;
    public String periodCalendar;
    public String protocolVersion;
    public String retrivalSize;
    public String roamingSyncSchedule;
    public String serverPathPrefix;
    public String signature;
    public String syncInterval;
    public String syncLookback;
    public boolean useTLS;
    public boolean isNotify = true;
    public boolean syncContacts = true;
    public boolean syncCalendar = true;
}
