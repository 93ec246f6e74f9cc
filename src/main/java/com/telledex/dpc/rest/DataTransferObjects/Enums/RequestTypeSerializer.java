/*
 * Converts RequestType for Gson, writing its integer code and reading either the code or the exact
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

public class RequestTypeSerializer implements JsonSerializer<RequestType>, JsonDeserializer<RequestType> {

    @Override
    public RequestType deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        int requestType;
        try {
            requestType = json.getAsInt();
            // Linear search over 22 constants, so for example 16 returns RequestExecutableJobs.
            for (RequestType requestTypeEnum : RequestType.values()) {
                if (requestTypeEnum.getValue() == requestType) {
                    return requestTypeEnum;
                }
            }
            // Codes outside 0 to 21 return null rather than Unknown.
            return null;
        } catch (NumberFormatException e) {
            // Non-numeric text such as "GetJob" is matched by name, and an unknown name throws
            // IllegalArgumentException.
            return RequestType.valueOf(json.getAsString());
        }
    }

    @Override
    public JsonElement serialize(RequestType src, Type typeOfSrc, JsonSerializationContext context) {
        return new JsonPrimitive(src.getValue());
    }
}
