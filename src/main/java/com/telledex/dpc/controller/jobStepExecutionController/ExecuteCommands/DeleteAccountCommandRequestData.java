/*
 * Holds the email address carried in RequestData of a DeleteAccount command.
 */
package com.telledex.dpc.controller.jobStepExecutionController.ExecuteCommands;

public class DeleteAccountCommandRequestData {
    public String Email;
}
