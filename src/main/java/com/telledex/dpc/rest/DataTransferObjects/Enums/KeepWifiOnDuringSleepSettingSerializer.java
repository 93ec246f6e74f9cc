/*
 * Converts KeepWifiOnDuringSleepSetting for Gson, writing the integer code and reading back either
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

public class KeepWifiOnDuringSleepSettingSerializer implements JsonSerializer<KeepWifiOnDuringSleepSetting>, JsonDeserializer<KeepWifiOnDuringSleepSetting> {

    @Override
    public KeepWifiOnDuringSleepSetting deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        int mvnoType;
        try {
            // Text such as "onlyWhenPluggedIn" makes this throw NumberFormatException and sends
            // control to the name lookup, while "1" given as a string still resolves by code.
            mvnoType = json.getAsInt();
            for (KeepWifiOnDuringSleepSetting mvnoTypeEnum : KeepWifiOnDuringSleepSetting.values()) {
                if (mvnoTypeEnum.getValue() == mvnoType) {
                    return mvnoTypeEnum;
                }
            }
            // A code outside 0 to 2, such as 5, returns null instead of failing.
            return null;
        } catch (NumberFormatException e) {
            // Name matching is exact and case-sensitive, and an unknown name throws
            // IllegalArgumentException out of this method.
            return KeepWifiOnDuringSleepSetting.valueOf(json.getAsString());
        }
    }

    @Override
    public JsonElement serialize(KeepWifiOnDuringSleepSetting src, Type typeOfSrc, JsonSerializationContext context) {
        return new JsonPrimitive(src.getValue());
    }
}
