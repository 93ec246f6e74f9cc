/*
 * Gson converter for AppMgmtListType that writes its integer code and reads either a code or a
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

public class AppMgmtListTypeSerializer implements JsonDeserializer<AppMgmtListType>, JsonSerializer<AppMgmtListType>
{
    @Override
    public AppMgmtListType deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
    {
        try
        {
            // -1 maps to Any, 0 to Whitelist and 1 to Blacklist, while "Blacklist" goes to the
            // name lookup.
            int value = json.getAsInt();
            for (AppMgmtListType appMgmtListType : AppMgmtListType.values())
            {
                if (appMgmtListType.getValue() == value)
                {
                    return appMgmtListType;
                }
            }
            // Other integers, for example 2, return null.
            return null;
        }
        catch (NumberFormatException e)
        {
            // Name matching is exact, so "blacklist" makes valueOf throw IllegalArgumentException.
            return AppMgmtListType.valueOf(json.getAsString());
        }
    }

    @Override
    public JsonElement serialize(AppMgmtListType src, Type typeOfSrc, JsonSerializationContext context)
    {
        // Any is written out as -1.
        return new JsonPrimitive(src.getValue());
    }
}
