/*
 * Gson adapter for APNProtocol: serializing emits the integer code, and deserializing accepts the
 * code or the constant name.
 */
package com.telledex.dpc.rest.DataTransferObjects.Enums;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

public class APNProtocolSerializer implements JsonDeserializer<APNProtocol>, JsonSerializer<APNProtocol>
{
    @Override
    public APNProtocol deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
    {
        try
        {
            // Both 3 and "3" resolve to PPP here, while a non-numeric string such as "PPP" throws
            // NumberFormatException instead.
            int value = json.getAsInt();
            for (APNProtocol apnProtocol : APNProtocol.values())
            {
                if (apnProtocol.getValue() == value)
                {
                    return apnProtocol;
                }
            }
            // Unmatched integers, for example 9, produce null, while -1 maps to UNDEFINED.
            return null;
        }
        catch (NumberFormatException e)
        {
            return APNProtocol.valueOf(json.getAsString());
        }
    }

    @Override
    public JsonElement serialize(APNProtocol src, Type typeOfSrc, JsonSerializationContext context)
    {
        // Output is always numeric, so a name read in comes back out as its code.
        return new JsonPrimitive(src.getValue());
    }
}
