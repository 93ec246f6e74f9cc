/*
 * Holds the title and message text sent with a Notification command.
 */
package com.telledex.dpc.controller.jobStepExecutionController.ExecuteCommands;

public class NotificationCommandRequestData {
    public String Title;
    public String Message;
}
