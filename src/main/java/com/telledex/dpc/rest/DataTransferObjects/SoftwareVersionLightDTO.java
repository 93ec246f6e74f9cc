/*
 * Identifies a software version by id, identifier and name strings, plus the preset $type.
 */
package com.telledex.dpc.rest.DataTransferObjects;

public class SoftwareVersionLightDTO {
    public String $type = "Telledex.Bms.Common.Entities.SoftwareVersionLightDTO, Telledex.Bms.Common";
    public transient String __type;
    public String id;
    public String identifier;
    public String name;
}
