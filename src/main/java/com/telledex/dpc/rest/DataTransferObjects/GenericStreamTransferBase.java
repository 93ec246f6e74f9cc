/*
 * Base for requests and results: a Version number and a Data map that starts empty.
 */
package com.telledex.dpc.rest.DataTransferObjects;

import java.util.HashMap;

public class GenericStreamTransferBase {

    public transient String __type;
    public HashMap<String, Object> Data = new HashMap<>();
    public int Version;

}
