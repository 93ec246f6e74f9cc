package com.telledex.dpc.rest.DataTransferObjects.Enums;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

public class WP81KeyProtectionTypeSerializer implements JsonDeserializer<WP81KeyProtectionType>,
        JsonSerializer<WP81KeyProtectionType> {

    @Override
    public WP81KeyProtectionType deserialize(JsonElement element, Type typeOfT, JsonDeserializationContext context) {
        try {
            // A non-numeric string primitive throws NumberFormatException here, routing to the
            // name lookup below.
            int value = element.getAsInt();
            for (WP81KeyProtectionType c : WP81KeyProtectionType.values()) {
                if (c.getValue() == value) {
                    return c;
                }
            }
            // An integer with no matching constant, such as 7, yields null rather than an error.
            return null;
        } catch (NumberFormatException e) {
            //String value is allowed as well, even if it should be int
            return WP81KeyProtectionType.valueOf(element.getAsString());
        }
    }

    @Override
    public JsonElement serialize(WP81KeyProtectionType src, Type typeOfSrc, JsonSerializationContext context) {
        // Always writes the integer form, even when the input was read by name.
        return new JsonPrimitive(src.getValue());
    }
}
