/*
 * Converts ErrorCode to and from JSON for Gson: writing emits the constant's integer value, while
 * reading accepts either that integer or the constant's name.
 */
package com.telledex.dpc.rest.DataTransferObjects.Enums;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

public class ErrorCodeSerializer implements JsonSerializer<ErrorCode>, JsonDeserializer<ErrorCode> {

    @Override
    public ErrorCode deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        int errorCode;
        try {
            // A numeric string such as "3" also parses here, but non-numeric text throws
            // NumberFormatException and falls through to the name lookup in the catch block.
            errorCode = json.getAsInt();
            for (ErrorCode errorCodeEnum : ErrorCode.values()) {
                if (errorCodeEnum.getValue() == errorCode) {
                    return errorCodeEnum;
                }
            }
            // An integer that matches no constant yields null rather than an error.
            return null;
        } catch (NumberFormatException e) {
            return ErrorCode.valueOf(json.getAsString());
        }
    }

    @Override
    public JsonElement serialize(ErrorCode src, Type typeOfSrc, JsonSerializationContext context) {
        return new JsonPrimitive(src.getValue());
    }
}
