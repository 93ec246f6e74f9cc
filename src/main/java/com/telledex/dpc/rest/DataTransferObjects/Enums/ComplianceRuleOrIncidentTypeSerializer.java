/*
 * Gson adapter for ComplianceRuleOrIncidentType: serialization writes the integer code, and
 * deserialization takes a code, a numeric string or a constant name.
 */
package com.telledex.dpc.rest.DataTransferObjects.Enums;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

public class ComplianceRuleOrIncidentTypeSerializer implements JsonDeserializer<ComplianceRuleOrIncidentType>, JsonSerializer<ComplianceRuleOrIncidentType>
{
    @Override
    public ComplianceRuleOrIncidentType deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
    {
        try
        {
            // For example, 7 resolves to GeoFence after scanning eight constants, while "GeoFence"
            // fails parsing and is matched by name below.
            int value = json.getAsInt();
            for (ComplianceRuleOrIncidentType complianceRuleOrIncidentType : ComplianceRuleOrIncidentType.values())
            {
                if (complianceRuleOrIncidentType.getValue() == value)
                {
                    return complianceRuleOrIncidentType;
                }
            }
            // Codes beyond 0–8 return null rather than Unknown.
            return null;
        }
        catch (NumberFormatException e)
        {
            // Only NumberFormatException is caught, so an unrecognised name propagates
            // IllegalArgumentException from valueOf.
            return ComplianceRuleOrIncidentType.valueOf(json.getAsString());
        }
    }

    @Override
    public JsonElement serialize(ComplianceRuleOrIncidentType src, Type typeOfSrc, JsonSerializationContext context)
    {
        return new JsonPrimitive(src.getValue());
    }
}
