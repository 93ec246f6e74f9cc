/*
 * Base of the managed property variants, holding only the key string they share.
 */
package com.telledex.dpc.rest.DataTransferObjects;

public class ManagedProperty {
    public transient String __type;
    public String key;
}
