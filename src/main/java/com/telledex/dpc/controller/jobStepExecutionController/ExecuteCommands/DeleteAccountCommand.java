package com.telledex.dpc.controller.jobStepExecutionController.ExecuteCommands;

/**
 * class definition for DeleteAccountCommand json request
 *
 * {
 *      "ExecutorRequestID": <String>,
 *      "Platform": <String>,
 *      "RequestType": "DeleteAccount",
 *      "RequestData": {
 *          "Email": <String>
 *      }
 *  }
 */
public class DeleteAccountCommand extends GenericCommand {
    /**
     * Each command class declares its own RequestData type, and GenericCommand holds only
     * RequestType, so the payload shape is set by the subclass.
     */
    public DeleteAccountCommandRequestData RequestData;
}
