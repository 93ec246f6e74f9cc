/*
 * Gson adapter for WifiNetworkSecurityEapMethod: serialize emits the integer code, and deserialize
 * resolves a code first and a constant name second.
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

public class WifiNetworkSecurityEapMethodSerializer implements JsonDeserializer<WifiNetworkSecurityEapMethod>, JsonSerializer<WifiNetworkSecurityEapMethod> {
    public WifiNetworkSecurityEapMethodSerializer() {
    }

    public WifiNetworkSecurityEapMethod deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
            throws JsonParseException {
        try {
            // A number such as 1 resolves to TLS, and a digit string like "1" parses the same way.
            int securityEapMethod = json.getAsInt();
            for (WifiNetworkSecurityEapMethod securityEapMethodType : WifiNetworkSecurityEapMethod.values()) {
                if (securityEapMethodType.getValue() == securityEapMethod) {
                    return securityEapMethodType;
                }
            }
        } catch (NumberFormatException exc) {
            // Only exact names match, e.g. "TTLS_PAP". Any other spelling makes valueOf throw
            // IllegalArgumentException, which propagates to the caller.
            return WifiNetworkSecurityEapMethod.valueOf(json.getAsString());
        }
        // Numbers outside 0 to 4 return null instead of raising an error.
        return null;
    }

    public JsonElement serialize(WifiNetworkSecurityEapMethod src, Type type, JsonSerializationContext context) {
        return new JsonPrimitive(src.getValue());
    }
}
