/*
 * Result message with the same RequestType and RequestId fields as GenericRequest, plus a
 * RequestStatus, over the inherited Data map and Version.
 */
package com.telledex.dpc.rest.DataTransferObjects;

import com.telledex.dpc.rest.DataTransferObjects.Enums.RequestStatus;
import com.telledex.dpc.rest.DataTransferObjects.Enums.RequestType;

public class GenericRequestResult extends GenericStreamTransferBase {
    /**
     * Redeclares __type, hiding the inherited field of the same name.
     */
    public transient String __type;
    public RequestStatus Status;
    public RequestType RequestType;
    public String RequestId;
    public String $type = "Telledex.Core.Portables.GenericRequestResult, Telledex.Core.Extra";
}
