package com.telledex.dpc.rest;

/**
 * Only the JobInstanceId member is mapped; the $type value in the message is not used.
 */
public class JobInstanceIdObject {
        // JSON message format we receive:
    //{
    //        "$type": "System.Guid", (or other, does not matter)
    //        "JobInstanceId": "ab4cb5bf-5142-4d18-871f-508153013e61"
    //    }
    public String JobInstanceId;
}
