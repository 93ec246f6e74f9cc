/*
 * Gson adapter that maps SafariCookiesSetting to its integer code on output and accepts either a
 * code or an exact constant name on input.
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

public class SafariCookiesSettingSerializer implements JsonDeserializer<SafariCookiesSetting>, JsonSerializer<SafariCookiesSetting> {
    public SafariCookiesSettingSerializer() {
    }

    public SafariCookiesSetting deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
            throws JsonParseException {
        try {
            int settingVal = json.getAsInt();
            // Scans all four constants in order. The codes are distinct, so at most one matches: 3
            // returns allowvisitedSitesOnly, while 1 matches none.
            for (SafariCookiesSetting status : SafariCookiesSetting.values()) {
                if (status.getValue() == settingVal) {
                    return status;
                }
            }
        } catch (NumberFormatException exc) {
            // valueOf is case-sensitive and throws IllegalArgumentException for an unknown name,
            // and that exception is not caught here.
            return SafariCookiesSetting.valueOf(json.getAsString());
        }
        return null;
    }

    public JsonElement serialize(SafariCookiesSetting src, Type type, JsonSerializationContext context) {
        // Writes only the code, so the output is numeric even when the input was a name.
        return new JsonPrimitive(src.getValue());
    }
}
