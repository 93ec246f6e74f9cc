/*
 * Empty base for the SS specific-configuration subtypes, declaring only a transient __type.
 */
package com.telledex.dpc.rest.DataTransferObjects;

public class SpecificConfiguration {
    public transient String __type;
}
