package com.telledex.dpc.rest;

/**
 * This exception is thrown if a json can not be parsed correctly because of a missing member variable
 * in the class the json should be deserialized in
  */
public class UnknownProperyException extends RuntimeException {
    /**
     * Unchecked, so deserialization code can throw it without declaring it.
     */
    public UnknownProperyException(String msg) {
        super(msg);
    }
}
