/*
 * Converts PermissionPolicy for Gson, emitting its integer code and parsing either the code or the
 * constant name.
 */
package com.telledex.dpc.rest.DataTransferObjects.Enums;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

public class PermissionPolicySerializer implements JsonSerializer<PermissionPolicy>, JsonDeserializer<PermissionPolicy> {

    @Override
    public PermissionPolicy deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        int permissionPolicy;
        try {
            // A JSON string holding digits, such as "2", parses too and resolves to grant.
            permissionPolicy = json.getAsInt();
            for (PermissionPolicy permissionPolicyEnum : PermissionPolicy.values()) {
                if (permissionPolicyEnum.getValue() == permissionPolicy) {
                    return permissionPolicyEnum;
                }
            }
            // No constant has the code, so null is returned.
            return null;
        } catch (NumberFormatException e) {
            // Only non-numeric text reaches here, and "Deny" with a capital letter throws
            // IllegalArgumentException because names are case-sensitive.
            return PermissionPolicy.valueOf(json.getAsString());
        }
    }

    @Override
    public JsonElement serialize(PermissionPolicy src, Type typeOfSrc, JsonSerializationContext context) {
        return new JsonPrimitive(src.getValue());
    }
}
