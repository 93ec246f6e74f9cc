/*
 * Gson converter for AlternativeNameType that writes the sparse integer code and reads back either
 * a code or the constant name.
 */
package com.telledex.dpc.rest.DataTransferObjects.Enums;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

public class AlternativeNameTypeSerializer implements JsonDeserializer<AlternativeNameType>, JsonSerializer<AlternativeNameType>
{
    @Override
    public AlternativeNameType deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
    {
        try
        {
            // Gaps matter here: 1 matches no constant and yields null after the loop, while 2
            // yields RFC822Name.
            int value = json.getAsInt();
            for (AlternativeNameType alternativeNameType : AlternativeNameType.values())
            {
                if (alternativeNameType.getValue() == value)
                {
                    return alternativeNameType;
                }
            }
            return null;
        }
        catch (NumberFormatException e)
        {
            // Reached for strings like "DNSName"; an unknown name makes valueOf throw
            // IllegalArgumentException to the caller.
            return AlternativeNameType.valueOf(json.getAsString());
        }
    }

    @Override
    public JsonElement serialize(AlternativeNameType src, Type typeOfSrc, JsonSerializationContext context)
    {
        return new JsonPrimitive(src.getValue());
    }
}
