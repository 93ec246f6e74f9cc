/*
 * Holds a download URL, its SHA256 string and a notification flag starting false.
 */
package com.telledex.dpc.controller.jobStepExecutionController.ExecuteCommands;

public class DownloadFileCommandRequestData {
    public String URL;
    public String SHA256;
    public Boolean ShowDownloadStatusAndFinishNotification = false;
}
