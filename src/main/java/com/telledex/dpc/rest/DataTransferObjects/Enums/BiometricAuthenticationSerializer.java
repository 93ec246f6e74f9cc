/*
 * Lets Gson store BiometricAuthentication as its integer code and restore it from either that code
 * or the constant's exact name.
 */
package com.telledex.dpc.rest.DataTransferObjects.Enums;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

public class BiometricAuthenticationSerializer implements JsonDeserializer<BiometricAuthentication>, JsonSerializer<BiometricAuthentication>
{
    @Override
    public BiometricAuthentication deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
    {
        try
        {
            // For 3 the loop returns NotAvailable on its fourth check; for "Active", getAsInt
            // throws and the catch resolves the name.
            int value = json.getAsInt();
            for (BiometricAuthentication biometricAuthentication : BiometricAuthentication.values())
            {
                if (biometricAuthentication.getValue() == value)
                {
                    return biometricAuthentication;
                }
            }
            // An unmatched integer such as 4 returns null, not Unknown.
            return null;
        }
        catch (NumberFormatException e)
        {
            return BiometricAuthentication.valueOf(json.getAsString());
        }
    }

    @Override
    public JsonElement serialize(BiometricAuthentication src, Type typeOfSrc, JsonSerializationContext context)
    {
        // Always emits the number.
        return new JsonPrimitive(src.getValue());
    }
}
