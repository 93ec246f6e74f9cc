/*
 * Security settings subtype with one boolean, a forbiddenStrings string and three int limits that
 * stay 0 until set.
 */
package com.telledex.dpc.rest.DataTransferObjects;

public class SSSecuritySpecificConfiguration extends SpecificConfiguration {
    public String $type = "Telledex.Bms.Common.Profile.ConfigurationDTOs.SpecificExtensions.SSSecuritySpecificConfiguration, Telledex.Bms.Common";
    public transient String __type;
    public boolean encryptExternalMemory;
    /**
     * A single String; any list structure inside it is not split or parsed here.
     */
    public String forbiddenStrings;
    public int maximumCharacterOccurrences;
    public int maximumFailedPasswordsForDeviceDisable;
    public int maximumNumericSequenceLength;
}
