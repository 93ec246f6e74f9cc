/*
 * Reads and writes AndroidEnterpriseSystemUpdatePolicy through Gson, emitting the integer code and
 * accepting either that code or an exact constant name on input.
 */
package com.telledex.dpc.rest.DataTransferObjects.Enums;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

public class AndroidEnterpriseSystemUpdatePolicySerializer implements JsonDeserializer<AndroidEnterpriseSystemUpdatePolicy>, JsonSerializer<AndroidEnterpriseSystemUpdatePolicy>
{
    @Override
    public AndroidEnterpriseSystemUpdatePolicy deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
    {
        try
        {
            // A JSON value of 2 or "2" yields Windowed via the loop, while "Windowed" fails
            // parsing and resolves by name in the catch.
            int value = json.getAsInt();
            for (AndroidEnterpriseSystemUpdatePolicy androidEnterpriseSystemUpdatePolicy : AndroidEnterpriseSystemUpdatePolicy.values())
            {
                if (androidEnterpriseSystemUpdatePolicy.getValue() == value)
                {
                    return androidEnterpriseSystemUpdatePolicy;
                }
            }
            // Integers outside 0–3 return null instead of a constant.
            return null;
        }
        catch (NumberFormatException e)
        {
            return AndroidEnterpriseSystemUpdatePolicy.valueOf(json.getAsString());
        }
    }

    @Override
    public JsonElement serialize(AndroidEnterpriseSystemUpdatePolicy src, Type typeOfSrc, JsonSerializationContext context)
    {
        // Serialization writes only the code, so a value read by name is written back as its
        // number.
        return new JsonPrimitive(src.getValue());
    }
}
