/*
 * Converts RequestStatus for Gson, turning it into its integer code and reading one back from the
 * code or the constant name.
 */
package com.telledex.dpc.rest.DataTransferObjects.Enums;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

public class RequestStatusSerializer implements JsonSerializer<RequestStatus>, JsonDeserializer<RequestStatus> {

    @Override
    public RequestStatus deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        int requestStatus;
        try {
            requestStatus = json.getAsInt();
            // For example, 1 returns Success and -1 returns Unknown.
            for (RequestStatus requestStatusEnum : RequestStatus.values()) {
                if (requestStatusEnum.getValue() == requestStatus) {
                    return requestStatusEnum;
                }
            }
            // A code like 2 matches nothing and returns null, not Unknown.
            return null;
        } catch (NumberFormatException e) {
            // Name lookup is case-sensitive: "Success" works, while "success" throws
            // IllegalArgumentException.
            return RequestStatus.valueOf(json.getAsString());
        }
    }

    @Override
    public JsonElement serialize(RequestStatus src, Type typeOfSrc, JsonSerializationContext context) {
        return new JsonPrimitive(src.getValue());
    }
}
