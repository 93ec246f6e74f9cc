package com.telledex.dpc.common;

import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.Locale;

import org.tinylog.Logger;

public class ReflectionUtil {

    public static Field findFieldIgnoreCase(Class<?> clazz, String fieldName) throws NoSuchFieldException {

        try {
            // Exact match first; the declared-field scan below runs only on a miss. Inherited
            // fields are never found.
            return clazz.getDeclaredField(fieldName);
        } catch (NoSuchFieldException exception) {
            // fall back to a case-insensitive search
        }

        Field[] fields = clazz.getDeclaredFields();

        for (Field field : fields){
            String declaredFieldName = field.getName();
            // The first case-insensitive match in declaration order wins if several differ only by
            // case.
            if(declaredFieldName.equalsIgnoreCase(fieldName)){
                return field;
            }
        }
        throw new NoSuchFieldException(fieldName);
    }

    /**
     * Generate a bitmask value via reflection.
     * @param fields Comma separated list of field names
     * @param instance Class in which you want to search for the fields
     * @param prefix Prefix to the field
     * @return bitmask value, -1 if {@code fields} is empty, -2 on parsing errors
     */
    public static int generateBitmaskViaReflection(String fields, final Class instance, final String prefix) {
        if(Strings.isEmptyOrWhitespace(fields)) return -1;
        return generateBitmaskViaReflection(fields.split(","), instance, prefix);
    }
    public static int generateBitmaskViaReflection(String[] fields, final Class instance, final String prefix) {
        // The -1 and -2 error codes can't come from an OR of non-negative flags, but a field
        // holding a negative int would make them ambiguous.
        int bitmask = 0;
        for(String token : fields) {
            // Blank tokens are skipped, so "A,,B" equals "A,B"; all-blank tokens give 0, not -1.
            if(Strings.isEmptyOrWhitespace(token)) continue;
            try {
                // Example: prefix "FLAG_" and token " wifi " look up FLAG_WIFI. Tokens are trimmed
                // and upper-cased with Locale.ROOT, so locale case rules do not change the name.
                Field field = findFieldIgnoreCase(instance, prefix + token.trim().toUpperCase(Locale.ROOT));
                field.setAccessible(true);
                // Reading a static field ignores the object passed in, so the Class object only
                // fills the slot.
                int value = field.getInt(Class.forName(instance.getName()));
                Logger.debug("Parsing - Field found: " + prefix+token);
                bitmask |= value;
            }catch (NoSuchFieldException | ClassNotFoundException | IllegalAccessException e) {
                Logger.error("Parsing error: Class {} or Field {} not found.", instance.getName(), prefix+token);
                // A single unknown name fails the whole mask; values already combined are dropped.
                return -2;
            }
        }
        return bitmask;
    }
    public static HashSet<String> generateHashSetViaReflection(String[] fields, final Class instance, final String prefix) {
        HashSet<String> hashSet = new HashSet<>();
        for(String token : fields) {
            if(Strings.isEmptyOrWhitespace(token)) continue;
            try {
                Field field = findFieldIgnoreCase(instance, prefix + token.trim().toUpperCase(Locale.ROOT));
                field.setAccessible(true);
                // Works only for static String fields; a non-String value throws
                // ClassCastException, which is not caught here.
                String value = (String)field.get(instance);
                Logger.debug("Parsing - Field found: " + prefix+token);
                hashSet.add(value);
            }catch (NoSuchFieldException | IllegalAccessException e) {
                Logger.error("Parsing error: Class {} or Field {} not found.", instance.getName(), prefix+token);
                // Returns null, not an empty set, on the first unknown name; callers must check
                // for it.
                return null;
            }
        }
        return hashSet;
    }

    /**
     * Get a private property {@param fieldName} of an {@param object} via Reflection.
     * @param object The object you want to read another property from.
     * @param fieldName Private field which you want to read.
     * @param throwThis Whether exceptions are rethrown instead of returning an empty string.
     * @return string value of {@param fieldName}, empty string is returned on exceptions if {@code throwThis} is false.
     * @param <T> Object you want to get a private field from.
     * @throws IllegalAccessException if the field cannot be accessed.
     * @throws NoSuchFieldException if the field is not found.
     */
    public static <T> String getStringFromPrivateField(T object, String fieldName, boolean throwThis) throws IllegalAccessException, NoSuchFieldException {
        // An empty string is returned both on failure and when the field holds "", so the two
        // cannot be told apart.
        String value = "";
        try {
            Field field = object.getClass().getDeclaredField(fieldName);
            field.setAccessible(true);
            Object fieldObject = field.get(object);
            value = (String)fieldObject;
        }catch (Throwable t) {
            if(throwThis) {
                // The catch takes any Throwable, so a ClassCastException for a non-String field or
                // an Error is rethrown as well.
                throw t;
            }
            Logger.debug("Failed to retrieve private field via reflection. Returning empty string.");
        }
        return value;
    }

    /**
     * Get a private property {@param fieldName} of an {@param object} via Reflection.
     * Will not throw on exceptions, value will default to an empty string.
     * @param object The object you want to read another property from.
     * @param fieldName Private field which you want to read.
     * @return string value of {@param fieldName}
     * @param <T> Object you want to get a private field from.
     */
    public static <T> String getStringFromPrivateFieldDontThrow(T object, String fieldName) {
        try {
            // Always rethrows so failures reach the catch below; an Error is not caught there.
            return getStringFromPrivateField(object, fieldName,true);
        }
        catch (Exception e) {
            Logger.debug("Failed to retrieve private field '" + fieldName + "' via reflection. Returning empty string.");
            return "";
        }
    }

}
