/*
 * Converts PasswordQualityAndroid12 for Gson, serializing each constant to its integer code and
 * deserializing from either a code or a constant name.
 */
package com.telledex.dpc.rest.DataTransferObjects.Enums;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

public class PasswordQualityAndroid12Serializer implements JsonSerializer<PasswordQualityAndroid12>, JsonDeserializer<PasswordQualityAndroid12> {

    @Override
    public PasswordQualityAndroid12 deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        int passwordStrategy;
        try {
            // For input "low" this throws NumberFormatException and the catch resolves the name,
            // while for 3 the loop below returns low.
            passwordStrategy = json.getAsInt();
            for (PasswordQualityAndroid12 passwordQualityEnum : PasswordQualityAndroid12.values()) {
                if (passwordQualityEnum.getValue() == passwordStrategy) {
                    return passwordQualityEnum;
                }
            }
            // Codes with no constant, such as 0, return null rather than unknown.
            return null;
        } catch (NumberFormatException e) {
            // An unrecognised name throws IllegalArgumentException to the caller.
            return PasswordQualityAndroid12.valueOf(json.getAsString());
        }
    }

    @Override
    public JsonElement serialize(PasswordQualityAndroid12 src, Type typeOfSrc, JsonSerializationContext context) {
        return new JsonPrimitive(src.getValue());
    }
}
