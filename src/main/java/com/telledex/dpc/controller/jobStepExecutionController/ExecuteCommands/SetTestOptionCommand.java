/*
 * Wraps SetTestOptionData as RequestData, with no RequestType field of its own.
 */
package com.telledex.dpc.controller.jobStepExecutionController.ExecuteCommands;

public class SetTestOptionCommand {
    public com.telledex.dpc.controller.jobStepExecutionController.ExecuteCommands.SetTestOptionData RequestData;
}
