/*
 * Converts PermissionGrantState for Gson, turning it into its integer code and back, where input
 * may be the code or the exact constant name.
 */
package com.telledex.dpc.rest.DataTransferObjects.Enums;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

public class PermissionGrantStateSerializer implements JsonSerializer<PermissionGrantState>, JsonDeserializer<PermissionGrantState> {

    @Override
    public PermissionGrantState deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        int permissionGrantState;
        try {
            // Text such as "permission_deny" fails integer parsing and is resolved by name in the
            // catch block.
            permissionGrantState = json.getAsInt();
            for (PermissionGrantState permissionGrantStateEnum : PermissionGrantState.values()) {
                if (permissionGrantStateEnum.getValue() == permissionGrantState) {
                    return permissionGrantStateEnum;
                }
            }
            // An unmatched number, for instance 0, yields null rather than a default state.
            return null;
        } catch (NumberFormatException e) {
            return PermissionGrantState.valueOf(json.getAsString());
        }
    }

    @Override
    public JsonElement serialize(PermissionGrantState src, Type typeOfSrc, JsonSerializationContext context) {
        // The code is written even if the value arrived as a name, so "permission_grant" becomes
        // 2.
        return new JsonPrimitive(src.getValue());
    }
}
