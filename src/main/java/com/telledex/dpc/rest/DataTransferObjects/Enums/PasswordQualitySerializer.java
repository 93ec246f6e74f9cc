/*
 * Converts PasswordQuality for Gson, writing its integer code on output and accepting the code or
 * the constant name on input.
 */
package com.telledex.dpc.rest.DataTransferObjects.Enums;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

public class PasswordQualitySerializer implements JsonSerializer<PasswordQuality>, JsonDeserializer<PasswordQuality> {

    @Override
    public PasswordQuality deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        int passwordStrategy;
        try {
            // Numeric input is matched against each constant's code, so 4 returns numeric and -1
            // returns unknown.
            passwordStrategy = json.getAsInt();
            for (PasswordQuality passwordQualityEnum : PasswordQuality.values()) {
                if (passwordQualityEnum.getValue() == passwordStrategy) {
                    return passwordQualityEnum;
                }
            }
            // An unmatched code such as 0 or 6 yields null.
            return null;
        } catch (NumberFormatException e) {
            // Reached only for non-numeric text, and the name must match a constant exactly or
            // IllegalArgumentException is thrown.
            return PasswordQuality.valueOf(json.getAsString());
        }
    }

    @Override
    public JsonElement serialize(PasswordQuality src, Type typeOfSrc, JsonSerializationContext context) {
        return new JsonPrimitive(src.getValue());
    }
}
