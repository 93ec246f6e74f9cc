package com.telledex.dpc.controller.jobStepExecutionController.ExecuteCommands;

/**
 *  Backend specific class definition for SetWallpaperCommand
 *
 *  { “Homescreen” : <bool>,
 *       “URL” : <string>,
 *       “SHA256” : <string>,
 *       “Lockscreen” : <bool> }
 */
public class WallpaperCommandData {
    /**
     * Homescreen and Lockscreen are primitive, so a missing key means false for that screen.
     */
    public boolean Homescreen;
    public String URL;
    public String SHA256;
    public boolean Lockscreen;
}
