/*
 * Converts APNAuthenticationType to and from JSON for Gson, writing the integer code and reading
 * either that code or the constant's name.
 */
package com.telledex.dpc.rest.DataTransferObjects.Enums;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

public class APNAuthenticationTypeSerializer implements JsonDeserializer<APNAuthenticationType>, JsonSerializer<APNAuthenticationType>
{
    @Override
    public APNAuthenticationType deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
    {
        try
        {
            // A numeric string like "2" also parses here, but a name such as "CHAP" throws
            // NumberFormatException and is handled by the catch below.
            int value = json.getAsInt();
            for (APNAuthenticationType apnAuthenticationType : APNAuthenticationType.values())
            {
                if (apnAuthenticationType.getValue() == value)
                {
                    return apnAuthenticationType;
                }
            }
            // An integer matching no code, such as 7, gives null rather than UNDEFINED.
            return null;
        }
        catch (NumberFormatException e)
        {
            return APNAuthenticationType.valueOf(json.getAsString());
        }
    }

    @Override
    public JsonElement serialize(APNAuthenticationType src, Type typeOfSrc, JsonSerializationContext context)
    {
        return new JsonPrimitive(src.getValue());
    }
}
