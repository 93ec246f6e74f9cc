/*
 * SCEP settings: server URL, CA identity and thumbprint, challenge, subject and alternative names,
 * key length and usage, hash algorithm, and retry count and delay.
 */
package com.telledex.dpc.rest.DataTransferObjects;

import com.telledex.dpc.rest.DataTransferObjects.Enums.AlternativeNameType;

public class GenericSCEPSettings {
    public transient String __type;
    public String alternativeNames;
    public String caIdentity;
    public String caThumbprint;
    public String challenge;
    public String hashAlgorithm;
    /**
     * The int fields read 0 when unset, while subjectAlternativeNameType, an enum reference, reads
     * null.
     */
    public int keyLength;
    public int keyUsage;
    public String ntPrincipalName;
    public int retryCount;
    public int retryDelay;
    public String scepEntryIdAsString;
    public String serverUrl;
    public String subjectAlternativeName;
    public AlternativeNameType subjectAlternativeNameType;
    public String subjectName;
    public String $type = "Telledex.Bms.Common.Profile.GenericSCEPSettings, Telledex.Bms.Common";
}
