/*
 * Gson adapter for SyncLookback: serialize writes the sequential code, and deserialize accepts
 * that code or the constant name.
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

public class SyncLookbackSerializer implements JsonDeserializer<SyncLookback>, JsonSerializer<SyncLookback> {
    public SyncLookbackSerializer() {
    }

    public SyncLookback deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
            throws JsonParseException {
        try {
            // The input is the code, not a number of days, so 7 matches nothing while 3 yields
            // OneWeek.
            int lookback = json.getAsInt();
            for (SyncLookback syncLookback : SyncLookback.values()) {
                if (syncLookback.getValue() == lookback) {
                    return syncLookback;
                }
            }
        } catch (NumberFormatException exc) {
            // Non-numeric text is treated as a constant name such as "All"; a name that matches no
            // constant throws IllegalArgumentException.
            return SyncLookback.valueOf(json.getAsString());
        }
        // Out-of-range codes such as 0 or 7 return null.
        return null;
    }

    public JsonElement serialize(SyncLookback src, Type type, JsonSerializationContext context) {
        return new JsonPrimitive(src.getValue());
    }
}
