/*
 * Converts RoamingSyncSchedule for Gson, writing its integer code and reading it from either that
 * code or the constant name.
 */
package com.telledex.dpc.rest.DataTransferObjects.Enums;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

public class RoamingSyncScheduleSerializer implements JsonSerializer<RoamingSyncSchedule>, JsonDeserializer<RoamingSyncSchedule> {

    @Override
    public RoamingSyncSchedule deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        int proxyType;
        try {
            // Only 0 and 1 match a constant, while "Manual" as text throws NumberFormatException
            // here and is resolved by name.
            proxyType = json.getAsInt();
            for (RoamingSyncSchedule proxyTypeEnum : RoamingSyncSchedule.values()) {
                if (proxyTypeEnum.getValue() == proxyType) {
                    return proxyTypeEnum;
                }
            }
            // Any other code, such as 2, yields null.
            return null;
        } catch (NumberFormatException e) {
            // An unknown or differently cased name throws IllegalArgumentException.
            return RoamingSyncSchedule.valueOf(json.getAsString());
        }
    }

    @Override
    public JsonElement serialize(RoamingSyncSchedule src, Type typeOfSrc, JsonSerializationContext context) {
        return new JsonPrimitive(src.getValue());
    }
}
