/*
 * Holds one typed intent extra; the constructor fills Key, Value and Type, leaving Values null,
 * which is read only for the "String[]" type.
 */
package com.telledex.dpc.controller.jobStepExecutionController.ExecuteCommands;

public class IntentExtra {
    public String Key;
    public String Value;
    public String Type;

    public String[] Values;

    public IntentExtra(String key, String value, String type)
    {
        Key = key;
        Value = value;
        Type = type;
    }
}
