/*
 * Gson adapter for WifiNetworkSecurity that writes each mode as its integer code and reads either
 * the code or the exact constant name.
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

public class WifiNetworkSecuritySerializer implements JsonDeserializer<WifiNetworkSecurity>, JsonSerializer<WifiNetworkSecurity> {
    public WifiNetworkSecuritySerializer() {
    }

    public WifiNetworkSecurity deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
            throws JsonParseException {
        try {
            // For example, 3 yields wpa2 and 7 yields eap_wpa3; text such as "wpa" throws
            // NumberFormatException and goes to the name lookup.
            int security = json.getAsInt();
            for (WifiNetworkSecurity securityType : WifiNetworkSecurity.values()) {
                if (securityType.getValue() == security) {
                    return securityType;
                }
            }
        } catch (NumberFormatException exc) {
            // Names are case-sensitive, so "wpa" succeeds while "WPA" fails with an uncaught
            // IllegalArgumentException.
            return WifiNetworkSecurity.valueOf(json.getAsString());
        }
        // A code with no constant, such as 8, yields null.
        return null;
    }

    public JsonElement serialize(WifiNetworkSecurity src, Type type, JsonSerializationContext context) {
        return new JsonPrimitive(src.getValue());
    }
}
