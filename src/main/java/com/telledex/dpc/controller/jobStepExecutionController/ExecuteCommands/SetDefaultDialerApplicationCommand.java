package com.telledex.dpc.controller.jobStepExecutionController.ExecuteCommands;

/**
 * Definition for SetDefaultDialerApplicationCommand
 * {
 *     "ExecutorRequestID": <String>,
 *     "Platform": <String>,
 *     "RequestType": "SetDefaultDialerApplication",
 *     "RequestData": {
 * 	"Packagename": <String>
 *     }
 * }
 */

public class SetDefaultDialerApplicationCommand extends GenericCommand {
    /**
     * The payload holds one package name under "Packagename".
     */
    public SetDefaultDialerApplicationCommandRequestData RequestData;
}
