/*
 * Gson adapter for VpnType that writes the code from getValue and resolves incoming JSON by code
 * first, then by name.
 */
package com.telledex.dpc.rest.DataTransferObjects.Enums;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

public class VpnTypeSerializer implements JsonDeserializer<VpnType>, JsonSerializer<VpnType> {
    public VpnTypeSerializer() {
    }

    public VpnType deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
            throws JsonParseException {
        try {
            // Text such as "PPTP" throws NumberFormatException here, which sends control to the
            // name lookup instead of the loop.
            int vpnType = json.getAsInt();
            for (VpnType iterator : VpnType.values()) {
                if (iterator.getValue() == vpnType) {
                    return iterator;
                }
            }
        } catch (NumberFormatException exc) {
            return VpnType.valueOf(json.getAsString());
        }
        // Code 0, or any number above 3, finds no constant and produces null.
        return null;
    }

    public JsonElement serialize(VpnType src, Type type, JsonSerializationContext context) {
        // The output is always the numeric code, never the name.
        return new JsonPrimitive(src.getValue());
    }
}
