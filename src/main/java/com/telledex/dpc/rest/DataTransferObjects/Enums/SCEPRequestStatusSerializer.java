/*
 * Gson adapter that writes a SCEPRequestStatus as its integer code and reads it back from either
 * that code or the constant's exact name.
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

public class SCEPRequestStatusSerializer implements JsonDeserializer<SCEPRequestStatus>, JsonSerializer<SCEPRequestStatus> {
    public SCEPRequestStatusSerializer() {
    }

    public SCEPRequestStatus deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
            throws JsonParseException {
        try {
            // A number or a string of digits parses here. Text such as a constant name makes
            // getAsInt throw NumberFormatException, which sends control to the name lookup below.
            int statusVal = json.getAsInt();
            for (SCEPRequestStatus status : SCEPRequestStatus.values()) {
                if (status.getValue() == statusVal) {
                    return status;
                }
            }
        } catch (NumberFormatException exc) {
            return SCEPRequestStatus.valueOf(json.getAsString());
        }
        // Reached when the number matches no constant's code, so an unknown code becomes null
        // rather than an error.
        return null;
    }

    public JsonElement serialize(SCEPRequestStatus src, Type type, JsonSerializationContext context) {
        return new JsonPrimitive(src.getValue());
    }
}
