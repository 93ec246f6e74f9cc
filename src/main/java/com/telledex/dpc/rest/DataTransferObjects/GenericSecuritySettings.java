/*
 * Security settings: display lock timeout, failed-retry limit, password length, history, validity
 * and quality, and an internal memory encryption flag.
 */
package com.telledex.dpc.rest.DataTransferObjects;

import com.telledex.dpc.rest.DataTransferObjects.Enums.PasswordQuality;

public class GenericSecuritySettings {
    public transient String __type;
    /**
     * The int fields read 0 and passwordQuality reads null when unset.
     */
    public int displayLockTimeout;
    public boolean internalMemoryEncrypted;
    public int maximalFailedRetries;
    public int minimalPasswordLength;
    public int passwordHistory;
    public PasswordQuality passwordQuality;
    public int passwordValidity;
    public String $type = "Telledex.Bms.Common.Profile.GenericSecuritySettings, Telledex.Bms.Common";

}
