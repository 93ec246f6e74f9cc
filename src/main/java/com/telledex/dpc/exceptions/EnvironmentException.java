/*
 * Checked exception that carries only a message about an environment problem.
 */
package com.telledex.dpc.exceptions;

public class EnvironmentException extends Exception {

    public EnvironmentException(String message) {
        super(message);
    }
}
