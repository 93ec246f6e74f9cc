package com.telledex.dpc.controller.jobStepExecutionController.ExecuteCommands;

/**
 *  class definition for ImproveLocationAccuracyCommand
 *
 * {
 *   "ExecutorRequestID": <String>,
 *   "Platform": <String>,
 *   "RequestType": "ImproveLocationAccuracy",
 *   "RequestData": {
 *      "HideNotification":false,
 *      "ShowManualNotification":true,
 *      "WaitForUserInteraction":true
 *   }
 * }
 */
public class ImproveLocationAccuracyCommand extends GenericCommand {
    /**
     * RequestData holds three primitive booleans, so any key missing from the JSON reads as false.
     */
    public ImproveLocationAccuracyRequestData RequestData;
}
