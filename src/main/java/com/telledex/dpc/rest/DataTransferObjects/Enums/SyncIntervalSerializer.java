/*
 * Gson adapter for SyncInterval that writes the integer code and reads back either a code or a
 * constant name.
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

public class SyncIntervalSerializer implements JsonDeserializer<SyncInterval>, JsonSerializer<SyncInterval> {
    public SyncIntervalSerializer() {
    }

    public SyncInterval deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
            throws JsonParseException {
        try {
            // Negative codes round-trip too: -2 maps to AutomaticPush and -1 maps to Never.
            int interval = json.getAsInt();
            for (SyncInterval syncInterval : SyncInterval.values()) {
                if (syncInterval.getValue() == interval) {
                    return syncInterval;
                }
            }
        } catch (NumberFormatException exc) {
            // The name must match exactly, e.g. "OneHour"; an unknown name throws
            // IllegalArgumentException out of this method.
            return SyncInterval.valueOf(json.getAsString());
        }
        // A code with no constant, such as 20, returns null.
        return null;
    }

    public JsonElement serialize(SyncInterval src, Type type, JsonSerializationContext context) {
        return new JsonPrimitive(src.getValue());
    }
}
