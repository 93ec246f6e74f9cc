package com.telledex.dpc.controller.jobStepExecutionController.ExecuteCommands;

/**
 * Definition for SetWallpaperCommand
 *
 * {
 *      "ExecutorRequestID": <String>,
 *      "Platform": <String>,
 *      "RequestType": "SetWallpaper",
 *      "RequestData": {
 *          "URL": <string>,
 *          "SHA256": <string>,
 *          "Homescreen": <bool>,
 *          "Lockscreen": <bool>
 *     }
 * }
 */
public class SetWallpaperCommand {
   /**
    * This class does not extend GenericCommand, so it has no RequestType field.
    */
   public WallpaperCommandData RequestData;
}
