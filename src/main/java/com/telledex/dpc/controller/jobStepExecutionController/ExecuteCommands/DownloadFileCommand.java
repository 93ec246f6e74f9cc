package com.telledex.dpc.controller.jobStepExecutionController.ExecuteCommands;

/**
 * class definition for DownloadFileCommand json request
 *
 * {
 *      "ExecutorRequestID": <String>,
 *      "Platform": <String>,
 *      "RequestType": "DownloadFile",
 *      "RequestData": {
 *          "URL": <String>,
 *          "SHA256": <String>
 *      }
 *  }
 */

public class DownloadFileCommand extends GenericCommand {
    /**
     * RequestData follows the shape in the class comment, with URL and SHA256 inside it.
     */
    public DownloadFileCommandRequestData RequestData;
}
