/*
 * Lists endpoint management states, each with a fixed integer code that
 * changeManagementStateRequest sends as the request body.
 */
package com.telledex.dpc.controller.http;

import java.io.Serializable;

/**
 * Possible states of an endpoint.
 */
public enum EndpointManagementState implements Serializable {
    Unknown(0),
    Enrollable(1),
    Enrolling(2),
    Managed(3),
    Unmanaged(4);

    private int id;
    EndpointManagementState(int id) {
        this.id = id;
    }

    public int getCode() {
        return this.id;
    }
}
