/*
 * Holds an app label, a package label and a GUID string for one application.
 */
package com.telledex.dpc.rest.DataTransferObjects;

public class ApplicationInformationContainer {
    public transient String __type;
    public String appLabel;
    public String appPackageLabel;
    public String GUID;
    public String $type = "Telledex.Bms.Endpoints.Android.ApplicationInformationContainer, bServer";
}
