/*
 * Declares a single method taking no arguments and returning nothing.
 */
package com.telledex.dpc.common;

public interface Callback {

    void doStuff();

}
