package com.telledex.dpc.controller.jobStepExecutionController.ExecuteCommands;

/**
 * class definition for EnableSystemAppCommand json request
 *
 * {
 *      "ExecutorRequestID": <String>,
 *      "Platform": <String>,
 *      "RequestType": "EnableSystemApp",
 *      "RequestData": {
 *          "Packagename": <String>
 *      }
 *  }
 */
public class EnableSystemAppCommand extends GenericCommand {
    /**
     * The command carries its package name in RequestData; the RequestType string is held in
     * GenericCommand.
     */
    public EnableSystemAppCommandRequestData RequestData;
}
