/*
 * Holds the package name sent with a SetDefaultDialerApplication command.
 */
package com.telledex.dpc.controller.jobStepExecutionController.ExecuteCommands;

public class SetDefaultDialerApplicationCommandRequestData {
    public String Packagename;
}
