/*
 * Holds Android Enterprise APN settings: type lists as strings, protocols and MVNO type as enums,
 * and ports, MCC and MNC as ints.
 */
package com.telledex.dpc.rest.DataTransferObjects;

import com.telledex.dpc.rest.DataTransferObjects.Enums.APNProtocol;
import com.telledex.dpc.rest.DataTransferObjects.Enums.MVNOType;

/**
 * Android Enterprise APN settings profile DTO.
 */
public class AndroidEnterpriseAPNSpecificConfiguration extends SpecificConfiguration {

    public String $type = "Telledex.Bms.Common.Profile.ConfigurationDTOs.SpecificExtensions." +
            "AndroidEnterpriseAPNSpecificConfiguration, Telledex.Bms.Common";

    public String apnTypesList;
    public String networkTypesList;
    public APNProtocol protocol;
    public APNProtocol roamingProtocol;

    public String proxy;

    /**
     * Ports and MCC/MNC are ints, so an unset value reads as 0 rather than null, unlike the string
     * and enum fields.
     */
    public int proxyPort;

    public String mmsc;
    public String mmsProxy;

    public int mmsPort;
    public int mcc;
    public int mnc;
    public MVNOType mvnoType;

    public transient String __type;
    
}
