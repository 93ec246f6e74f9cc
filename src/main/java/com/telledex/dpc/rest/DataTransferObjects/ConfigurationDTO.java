/*
 * Base for every Configuration type shown: an Id plus a SpecificConfiguration list that starts
 * empty.
 */
package com.telledex.dpc.rest.DataTransferObjects;

import java.util.ArrayList;

public class ConfigurationDTO {
    public transient String __type;
    public String Id;
    public ArrayList<SpecificConfiguration> specificConfigurations = new ArrayList<>();

}
