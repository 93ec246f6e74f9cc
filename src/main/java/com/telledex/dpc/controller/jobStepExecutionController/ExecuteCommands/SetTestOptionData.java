/*
 * Holds the TestOptions string carried in a SetTestOption request.
 */
package com.telledex.dpc.controller.jobStepExecutionController.ExecuteCommands;

public class SetTestOptionData {
    public String TestOptions;
}
