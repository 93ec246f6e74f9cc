/*
 * Wraps the Gson from GsonFactory with error handling. Parse failures are logged and turned into a
 * default instance or null, and serialization failures into an empty string. Callers therefore
 * test the result instead of catching exceptions.
 */
package com.telledex.dpc.common;

import com.telledex.dpc.rest.DataTransferObjects.GsonFactory;
import com.telledex.dpc.rest.UnknownProperyException;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Type;

import org.tinylog.Logger;

public class GsonUtil
{

    public static <T> T fromJson(String jsonString, Class<T> valueType){
        return fromJson(jsonString, valueType, false);
    }

    /**
     * When acceptFallbacks is true, it selects the matching Gson setup and lets an
     * UnknownProperyException escape. Every other failure is logged and answered with an instance
     * from the no-arg constructor, or null when that constructor is missing or throws. A null that
     * Gson returns without throwing is passed through as null.
     */
    public static <T> T fromJson(String jsonString, Class<T> valueType, boolean acceptFallbacks){
        T value = null;
        try {
            value = GsonFactory.getGson(acceptFallbacks).fromJson(jsonString, valueType);
        } catch (Exception e) {
            if(acceptFallbacks && e instanceof UnknownProperyException){
                throw(e);
            }
            Logger.error(e.getMessage());
            try {
                value = valueType.getDeclaredConstructor().newInstance();
            } catch (InstantiationException | IllegalAccessException | NoSuchMethodException | InvocationTargetException e1) {
                Logger.error(e1);
            }
        }
        return value;
    }

    /**
     * Unlike the Class overload, there is no fallback instance: any failure yields null.
     */
    public static <T> T fromJson(String jsonString, Type type)
    {
        T value = null;
        try
        {
            Logger.trace("Converting from JSON: " + type);

            value = GsonFactory.getGson(false).fromJson(jsonString, type);
        }
        catch (Exception e) {
            Logger.error(e);
        }
        return value;
    }

    /**
     * Returns "" on failure; FileUtil.saveToFile treats an empty result as failure and writes
     * nothing.
     */
    public static String toJson(Object obj, Type type)
    {
        String json = "";

        try
        {
            Logger.trace("Converting to JSON: " + type);

            json = GsonFactory.getGson(false).toJson(obj, type);

        }
        catch (Exception e) {
            Logger.error(e);
        }

        return json;
    }
}
