/*
 * Converts MVNOType for Gson, writing its integer code and reading either the code or the constant
 * name.
 */
package com.telledex.dpc.rest.DataTransferObjects.Enums;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

public class MVNOTypeSerializer implements JsonSerializer<MVNOType>, JsonDeserializer<MVNOType> {

    @Override
    public MVNOType deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        int mvnoType;
        try {
            mvnoType = json.getAsInt();
            // Linear scan over the constants: -1 resolves to UNDEFINED, while 7 matches nothing.
            for (MVNOType mvnoTypeEnum : MVNOType.values()) {
                if (mvnoTypeEnum.getValue() == mvnoType) {
                    return mvnoTypeEnum;
                }
            }
            // No match gives null, not UNDEFINED, so callers see null for unknown codes.
            return null;
        } catch (NumberFormatException e) {
            // Names must match exactly, so "ICCID" works but "iccid" throws
            // IllegalArgumentException.
            return MVNOType.valueOf(json.getAsString());
        }
    }

    @Override
    public JsonElement serialize(MVNOType src, Type typeOfSrc, JsonSerializationContext context) {
        return new JsonPrimitive(src.getValue());
    }
}
