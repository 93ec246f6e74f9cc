package com.telledex.dpc.controller.jobStepExecutionController.ExecuteCommands;

/**
 * class definition for EnableSystemAppCommandRequestData
 * {
 *      "Packagename": <String>
 * }
 */
public class EnableSystemAppCommandRequestData {
    /**
     * Key spelling "Packagename" matches the JSON shown above, so renaming the field changes the
     * wire format.
     */
    public String Packagename;
}
