/*
 * Holds one processor attribute as a name and value string pair, plus the preset $type.
 */
package com.telledex.dpc.rest.DataTransferObjects;

public class ProcessorInformationHolder {
    public String $type = "Telledex.Bms.Endpoints.Android.ProcessorInformationHolder, bServer";
    public String AttributeName;
    public String AttributeValue;
    public transient String __type;
}
