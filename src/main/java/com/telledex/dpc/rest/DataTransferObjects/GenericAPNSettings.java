/*
 * APN settings with display name, name, user name, password and an authentication type.
 */
package com.telledex.dpc.rest.DataTransferObjects;

import com.telledex.dpc.rest.DataTransferObjects.Enums.APNAuthenticationType;

public class GenericAPNSettings {
    public transient String __type;
    /**
     * An enum reference rather than a primitive, so it reads null when unset.
     */
    public APNAuthenticationType authenticationType;
    public String displayname;
    public String name;
    public String password;
    public String username;
    public String $type = "Telledex.Bms.Common.Profile.GenericAPNSettings, Telledex.Bms.Common";
}
