/*
 * Converts ProxyTypes for Gson, writing a constant as its integer code and reading from either
 * that code or the name.
 */
package com.telledex.dpc.rest.DataTransferObjects.Enums;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

public class ProxyTypesSerializer implements JsonSerializer<ProxyTypes>, JsonDeserializer<ProxyTypes> {

    @Override
    public ProxyTypes deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        int proxyType;
        try {
            // Input 0 returns none through the scan below, while "auto" fails parsing and goes to
            // the name lookup.
            proxyType = json.getAsInt();
            for (ProxyTypes proxyTypeEnum : ProxyTypes.values()) {
                if (proxyTypeEnum.getValue() == proxyType) {
                    return proxyTypeEnum;
                }
            }
            // Codes beyond 0 to 2 produce null.
            return null;
        } catch (NumberFormatException e) {
            return ProxyTypes.valueOf(json.getAsString());
        }
    }

    @Override
    public JsonElement serialize(ProxyTypes src, Type typeOfSrc, JsonSerializationContext context) {
        // Serialization ignores the input form, so auto is always written as 2.
        return new JsonPrimitive(src.getValue());
    }
}
