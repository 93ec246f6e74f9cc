/*
 * Converts PasswordStrategy for Gson, writing its integer code and reading it back from either
 * that code or the constant's name.
 */
package com.telledex.dpc.rest.DataTransferObjects.Enums;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

public class PasswordStrategySerializer implements JsonSerializer<PasswordStrategy>, JsonDeserializer<PasswordStrategy> {

    @Override
    public PasswordStrategy deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        int passwordStrategy;
        try {
            // Non-numeric text like "reset" throws NumberFormatException here, so the name branch
            // handles it.
            passwordStrategy = json.getAsInt();
            for (PasswordStrategy passwordStrategyEnum : PasswordStrategy.values()) {
                if (passwordStrategyEnum.getValue() == passwordStrategy) {
                    return passwordStrategyEnum;
                }
            }
            // Codes outside 1 to 3, including 0, give null instead of an exception.
            return null;
        } catch (NumberFormatException e) {
            return PasswordStrategy.valueOf(json.getAsString());
        }
    }

    @Override
    public JsonElement serialize(PasswordStrategy src, Type typeOfSrc, JsonSerializationContext context) {
        // Output is always numeric, so a value read as "change" is written back as 2.
        return new JsonPrimitive(src.getValue());
    }
}
