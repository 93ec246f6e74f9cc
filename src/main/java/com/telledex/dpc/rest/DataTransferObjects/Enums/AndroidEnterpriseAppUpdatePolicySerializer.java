/*
 * Serializes AndroidEnterpriseAppUpdatePolicy for Gson as its integer code and deserializes it
 * from that code or from the constant's name, so both 2 and "WifiOnly" read as WifiOnly.
 */
package com.telledex.dpc.rest.DataTransferObjects.Enums;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

public class AndroidEnterpriseAppUpdatePolicySerializer implements JsonDeserializer<AndroidEnterpriseAppUpdatePolicy>, JsonSerializer<AndroidEnterpriseAppUpdatePolicy>
{
    @Override
    public AndroidEnterpriseAppUpdatePolicy deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
    {
        try
        {
            int value = json.getAsInt();
            // Linear scan over the four constants; the codes are unique, so the first match is the
            // only one.
            for (AndroidEnterpriseAppUpdatePolicy androidEnterpriseAppUpdatePolicy : AndroidEnterpriseAppUpdatePolicy.values())
            {
                if (androidEnterpriseAppUpdatePolicy.getValue() == value)
                {
                    return androidEnterpriseAppUpdatePolicy;
                }
            }
            // Codes outside 0–3 return null rather than Default.
            return null;
        }
        catch (NumberFormatException e)
        {
            return AndroidEnterpriseAppUpdatePolicy.valueOf(json.getAsString());
        }
    }

    @Override
    public JsonElement serialize(AndroidEnterpriseAppUpdatePolicy src, Type typeOfSrc, JsonSerializationContext context)
    {
        // Output is always the number, never the name.
        return new JsonPrimitive(src.getValue());
    }
}
