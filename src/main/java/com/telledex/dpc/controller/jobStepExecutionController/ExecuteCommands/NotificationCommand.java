package com.telledex.dpc.controller.jobStepExecutionController.ExecuteCommands;

/**
 * Define json structure of NotificationCommand
 * <p>
 * {
 * "ExecutorRequestID": <String>,
 * "Platform": <String>,
 * "RequestType": "Notification",
 * "RequestData": {
 * "Title": <string>,
 * "Message": <string>
 * }
 * }
 */
public class NotificationCommand extends GenericCommand {
    /**
     * RequestData carries the Title and Message described above.
     */
    public NotificationCommandRequestData RequestData;
}
