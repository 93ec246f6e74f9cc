/*
 * Lets Gson write APNIPType as its integer code and read it back from either a code or an exact
 * constant name.
 */
package com.telledex.dpc.rest.DataTransferObjects.Enums;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

public class APNIPTypeSerializer implements JsonDeserializer<APNIPType>, JsonSerializer<APNIPType>
{
    @Override
    public APNIPType deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
    {
        try
        {
            // Reading "IPv6" fails integer parsing and falls through to the name lookup, which
            // returns IPv6.
            int value = json.getAsInt();
            for (APNIPType apniPType : APNIPType.values())
            {
                if (apniPType.getValue() == value)
                {
                    return apniPType;
                }
            }
            // Any code outside 0–3 returns null.
            return null;
        }
        catch (NumberFormatException e)
        {
            // Names are case-sensitive: "ipv6" makes valueOf throw IllegalArgumentException, which
            // is not caught here.
            return APNIPType.valueOf(json.getAsString());
        }
    }

    @Override
    public JsonElement serialize(APNIPType src, Type typeOfSrc, JsonSerializationContext context)
    {
        return new JsonPrimitive(src.getValue());
    }
}
