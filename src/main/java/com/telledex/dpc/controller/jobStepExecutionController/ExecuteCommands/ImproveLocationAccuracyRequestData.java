/*
 * Holds three notification and user-interaction flags sent with an ImproveLocationAccuracy
 * command.
 */
package com.telledex.dpc.controller.jobStepExecutionController.ExecuteCommands;

public class ImproveLocationAccuracyRequestData {
    public boolean HideNotification;
    public boolean ShowManualNotification;
    public boolean WaitForUserInteraction;
}
