/*
 * Intermediate base for inventory steps; it adds no data beyond its own __type.
 */
package com.telledex.dpc.rest.DataTransferObjects;

public class JobstepInventory extends JobStepInstanceAndroid {
    public transient String __type;
}
