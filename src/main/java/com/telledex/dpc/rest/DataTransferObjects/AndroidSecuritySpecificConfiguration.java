/*
 * Specific configuration entry carrying password composition minimums, a password, and a
 * reset-password token held as Base64 text.
 */
package com.telledex.dpc.rest.DataTransferObjects;

public class AndroidSecuritySpecificConfiguration extends SpecificConfiguration {
    public transient String __type;
    /**
     * Each minimum count is an int, so any count not set reads 0.
     */
    public int minimalQuantityLargeLetters;
    public int minimalQuantityLetters;
    public int minimalQuantityNonLetters;
    public int minimalQuantityNumbers;
    public int minimalQuantitySmallLetters;
    public int minimalQuantitySpecialCharacters;
    public String password;
    public String resetPasswordTokenBase64;
    public String $type = "Telledex.Bms.Common.Profile.ConfigurationDTOs.SpecificExtensions.AndroidSecuritySpecificConfiguration, Telledex.Bms.Common";

}
