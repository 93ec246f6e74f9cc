/*
 * Request message adding a RequestType and a RequestId to the inherited Data map and Version
 * number.
 */
package com.telledex.dpc.rest.DataTransferObjects;

import com.telledex.dpc.rest.DataTransferObjects.Enums.RequestType;

public class GenericRequest extends GenericStreamTransferBase {
    public transient String __type;
    public RequestType RequestType;
    public String RequestId;
    public String $type = "Telledex.Core.Portables.GenericRequest, Telledex.Core.Extra";

}
