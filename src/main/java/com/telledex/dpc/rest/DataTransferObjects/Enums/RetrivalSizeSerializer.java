/*
 * Converts RetrivalSize for Gson, storing it as its integer code and restoring it from either the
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

public class RetrivalSizeSerializer implements JsonSerializer<RetrivalSize>, JsonDeserializer<RetrivalSize> {

    @Override
    public RetrivalSize deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        int proxyType;
        try {
            // Input 4 resolves to FiveKB in the loop below, while "TenKB" fails parsing and is
            // resolved by name.
            proxyType = json.getAsInt();
            for (RetrivalSize proxyTypeEnum : RetrivalSize.values()) {
                if (proxyTypeEnum.getValue() == proxyType) {
                    return proxyTypeEnum;
                }
            }
            // Codes outside 0 to 9 give null.
            return null;
        } catch (NumberFormatException e) {
            return RetrivalSize.valueOf(json.getAsString());
        }
    }

    @Override
    public JsonElement serialize(RetrivalSize src, Type typeOfSrc, JsonSerializationContext context) {
        // Always writes the code, so a name read in comes back out as a number.
        return new JsonPrimitive(src.getValue());
    }
}
