/*
 * Converts AndroidEnterpriseSecurityWorkProfileOption for Gson: serialize writes the integer code,
 * and deserialize accepts an integer, a numeric string or a constant name.
 */
package com.telledex.dpc.rest.DataTransferObjects.Enums;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

public class AndroidEnterpriseSecurityWorkProfileOptionSerializer implements JsonDeserializer<AndroidEnterpriseSecurityWorkProfileOption>, JsonSerializer<AndroidEnterpriseSecurityWorkProfileOption>
{
    @Override
    public AndroidEnterpriseSecurityWorkProfileOption deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
    {
        try
        {
            // For example, 1 matches UseCustom on the second pass of the loop, while "UseCustom"
            // instead throws NumberFormatException and takes the name path.
            int value = json.getAsInt();
            for (AndroidEnterpriseSecurityWorkProfileOption androidEnterpriseSecurityWorkProfileOption : AndroidEnterpriseSecurityWorkProfileOption.values())
            {
                if (androidEnterpriseSecurityWorkProfileOption.getValue() == value)
                {
                    return androidEnterpriseSecurityWorkProfileOption;
                }
            }
            // Any other integer, such as 2, returns null.
            return null;
        }
        catch (NumberFormatException e)
        {
            // Only NumberFormatException is caught here; an unknown or wrongly cased name makes
            // valueOf throw IllegalArgumentException to the caller.
            return AndroidEnterpriseSecurityWorkProfileOption.valueOf(json.getAsString());
        }
    }

    @Override
    public JsonElement serialize(AndroidEnterpriseSecurityWorkProfileOption src, Type typeOfSrc, JsonSerializationContext context)
    {
        // Writes 0 or 1; names are never emitted.
        return new JsonPrimitive(src.getValue());
    }
}
