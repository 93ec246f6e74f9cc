/*
 * Holds an intent's action, package, optional data URI and typed extras.
 */
package com.telledex.dpc.controller.jobStepExecutionController.ExecuteCommands;

public class IntentActionCommandData {
    public String Action;
    public String Component;
    public String DataURI;
    public IntentExtra[] Extras;
}
