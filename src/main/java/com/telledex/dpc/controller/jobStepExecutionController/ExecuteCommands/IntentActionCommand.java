package com.telledex.dpc.controller.jobStepExecutionController.ExecuteCommands;

/**
 * Define json structure of IntentActionCommand
 *
 * { "ExecutorRequestID": <String>,
 * "Platform": <String>,
 * "RequestType": "IntentAction",
 * "RequestData": {
 * "Action": "android.intent.action.INSERT",
 * "Component": "android.provider.Contacts.People.Phones",
 * "DataURI": optionalURI,
 * "Extras": [
 * {
 * "Key" : optional String,
 * "Values" : [optional String],
 * "Value" : optional String
 * "Type" : [“Boolean”, “Integer”, “Long”, “String”, “Float”, “SimpleDateFormat”, “String[]”],
 * }…
 * ]
 * }
 * }
 */
public class IntentActionCommand extends GenericCommand {
    /**
     * The payload describes one Intent; IntentCommandImpl turns it into an Intent and starts it.
     */
    public IntentActionCommandData RequestData;
}
