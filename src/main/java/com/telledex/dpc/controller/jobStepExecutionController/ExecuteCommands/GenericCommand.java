package com.telledex.dpc.controller.jobStepExecutionController.ExecuteCommands;

/**
 * Generic json schema for all request types that are send from the backend and must be executed on the device
 *
 * {
 *      "ExecutorRequestID": <String>,
 *      "Platform": <String>,
 *      "RequestType": <String>,
 *      "RequestData": <Object> (different definition for different request types)
 *  }
 */
public class GenericCommand {
   /**
    * RequestType is the only field here, so a generic parse can read it before the payload is
    * bound to a subclass.
    */
   public String RequestType;
}
