/*
 * Gson adapter that turns AndroidEnterpriseSecurityDeviceOption into its integer code and back,
 * and also accepts the exact constant name when the JSON value is not an integer.
 */
package com.telledex.dpc.rest.DataTransferObjects.Enums;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

public class AndroidEnterpriseSecurityDeviceOptionSerializer implements JsonDeserializer<AndroidEnterpriseSecurityDeviceOption>, JsonSerializer<AndroidEnterpriseSecurityDeviceOption>
{
    @Override
    public AndroidEnterpriseSecurityDeviceOption deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
    {
        try
        {
            // getAsInt also parses numeric strings, so "1" resolves to UseFromCommandAndSpecific
            // just as 1 does.
            int value = json.getAsInt();
            for (AndroidEnterpriseSecurityDeviceOption androidEnterpriseSecurityDeviceOption : AndroidEnterpriseSecurityDeviceOption.values())
            {
                if (androidEnterpriseSecurityDeviceOption.getValue() == value)
                {
                    return androidEnterpriseSecurityDeviceOption;
                }
            }
            // Only three codes exist, so 3 or -1 fall through the loop and return null.
            return null;
        }
        catch (NumberFormatException e)
        {
            // A value of "DoNotUse" lands here; names are matched case-sensitively, and a mismatch
            // throws IllegalArgumentException out of deserialize.
            return AndroidEnterpriseSecurityDeviceOption.valueOf(json.getAsString());
        }
    }

    @Override
    public JsonElement serialize(AndroidEnterpriseSecurityDeviceOption src, Type typeOfSrc, JsonSerializationContext context)
    {
        return new JsonPrimitive(src.getValue());
    }
}
