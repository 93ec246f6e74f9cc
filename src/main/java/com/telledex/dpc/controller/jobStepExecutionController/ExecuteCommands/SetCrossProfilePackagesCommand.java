package com.telledex.dpc.controller.jobStepExecutionController.ExecuteCommands;

/**
 * {
 *      "ExecutorRequestID": <Guid>,
 *      "Platform": Android,
 *      "RequestType": "SetCrossProfilePackages",
 *      "RequestData": {
 * 		"packageNames": ["com.android.chrome", ...]
 *      }
 * }
 */

public class SetCrossProfilePackagesCommand extends GenericCommand {
   /**
    * Field names must match the JSON keys shown above.
    */
   public SetCrossProfilePackagesCommandRequestData RequestData;
}
