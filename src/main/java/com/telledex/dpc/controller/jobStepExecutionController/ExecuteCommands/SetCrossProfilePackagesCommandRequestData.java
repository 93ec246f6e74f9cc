/*
 * Holds the package names sent with a SetCrossProfilePackages command.
 */
package com.telledex.dpc.controller.jobStepExecutionController.ExecuteCommands;

public class SetCrossProfilePackagesCommandRequestData {
    public String[] packageNames;
}
