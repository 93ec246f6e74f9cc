/*
 * Carries an admin password only as a hash plus the salt used to make it.
 */
package com.telledex.dpc.rest.DataTransferObjects;

public class AndroidHashedAdminPassword {
    public transient String __type;
    public String AdminPasswordHash;
    public String Salt;
    public String $type = "Telledex.Bms.Endpoint.Android.AndroidHashedAdminPassword, bServer";

}
