/*
 * Converts ScanningForDeceptiveAppsSetting to and from JSON: serialize emits the integer code, and
 * deserialize tries the code first and falls back to the constant name.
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

public class ScanningForDeceptiveAppsSettingSerializer implements JsonDeserializer<ScanningForDeceptiveAppsSetting>, JsonSerializer<ScanningForDeceptiveAppsSetting> {
    public ScanningForDeceptiveAppsSettingSerializer() {
    }

    public ScanningForDeceptiveAppsSetting deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
            throws JsonParseException {
        try {
            // Numeric strings such as "2" also parse here and resolve to enabled; non-numeric text
            // throws NumberFormatException.
            int settingVal = json.getAsInt();
            for (ScanningForDeceptiveAppsSetting setting : ScanningForDeceptiveAppsSetting.values()) {
                if (setting.getValue() == settingVal) {
                    return setting;
                }
            }
        } catch (NumberFormatException exc) {
            // Falls back to the exact constant name, e.g. "disabled". A JSON object or array fails
            // in getAsInt with a different exception, which this catch does not handle.
            return ScanningForDeceptiveAppsSetting.valueOf(json.getAsString());
        }
        // A code outside 0 to 2, such as 5, ends here and yields null.
        return null;
    }

    public JsonElement serialize(ScanningForDeceptiveAppsSetting src, Type type, JsonSerializationContext context) {
        return new JsonPrimitive(src.getValue());
    }
}
