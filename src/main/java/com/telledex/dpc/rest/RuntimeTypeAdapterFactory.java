package com.telledex.dpc.rest;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Reads and writes values declared as a polymorphic base type. The concrete class is named by a
 * label in the member typeFieldName ("__type"). In strict mode a member that the class (or a nested
 * DTO of it) does not declare raises UnknownProperyException instead of being ignored.
 */
public final class RuntimeTypeAdapterFactory<T> implements TypeAdapterFactory {
    /** Labels of all factories, so nested values that carry a label are checked as their class. */
    private static final Map<String, Class<?>> ALL_LABELS = new ConcurrentHashMap<>();
    private final Class<?> baseType;
    private final String typeFieldName;
    /**
     * The two maps are kept in step, so within this factory a label and a class map one to one.
     */
    private final Map<String, Class<?>> labelToSubtype = new LinkedHashMap<>();
    private final Map<Class<?>, String> subtypeToLabel = new LinkedHashMap<>();
    /**
     * Defaults to false, so unknown members are ignored unless strictMode(true) is called.
     */
    private boolean strict;

    private RuntimeTypeAdapterFactory(Class<?> baseType, String typeFieldName) {
        this.baseType = baseType;
        this.typeFieldName = typeFieldName;
    }

    public static <T> RuntimeTypeAdapterFactory<T> of(Class<T> baseType, String typeFieldName) {
        return new RuntimeTypeAdapterFactory<>(baseType, typeFieldName);
    }

    public RuntimeTypeAdapterFactory<T> strictMode(boolean strict) {
        this.strict = strict;
        return this;
    }

    /**
     * Throws if this factory already has the class or the label. ALL_LABELS keeps the last class
     * registered under a label by any factory.
     */
    public RuntimeTypeAdapterFactory<T> registerSubtype(Class<? extends T> type, String label) {
        if (subtypeToLabel.containsKey(type) || labelToSubtype.containsKey(label)) {
            throw new IllegalArgumentException("types and labels must be unique");
        }
        labelToSubtype.put(label, type);
        subtypeToLabel.put(type, label);
        // Shared by all factories, so a nested object labelled by another factory is checked as
        // that factory's class.
        ALL_LABELS.put(label, type);
        return this;
    }

    @Override
    public <R> TypeAdapter<R> create(Gson gson, TypeToken<R> type) {
        // Only the exact base type is handled. A field declared as a subtype gets Gson's normal
        // adapter, with no label read or written.
        if (type.getRawType() != baseType) {
            return null;
        }
        final TypeAdapter<JsonElement> jsonElementAdapter = gson.getAdapter(JsonElement.class);
        final Map<Class<?>, TypeAdapter<?>> subtypeToDelegate = new HashMap<>();
        for (Class<?> subtype : subtypeToLabel.keySet()) {
            // getDelegateAdapter skips this factory, so each subtype gets the next adapter in
            // Gson's chain.
            subtypeToDelegate.put(subtype, gson.getDelegateAdapter(this, TypeToken.get(subtype)));
        }

        return new TypeAdapter<R>() {
            @Override
            @SuppressWarnings("unchecked")
            public R read(JsonReader in) throws IOException {
                // The whole object is read into a tree first, because the label may come after the
                // other members.
                JsonObject jsonObject = jsonElementAdapter.read(in).getAsJsonObject();
                // The label is removed so the subtype adapter does not see it as a field.
                JsonElement labelElement = jsonObject.remove(typeFieldName);
                if (labelElement == null) {
                    throw new JsonParseException("cannot deserialize " + baseType + " because it does not define a field named " + typeFieldName);
                }
                Class<?> subtype = labelToSubtype.get(labelElement.getAsString());
                if (subtype == null) {
                    throw new JsonParseException("cannot deserialize " + baseType + " subtype named " + labelElement.getAsString());
                }
                if (strict) {
                    checkMembers(jsonObject, subtype);
                }
                return (R) subtypeToDelegate.get(subtype).fromJsonTree(jsonObject);
            }

            @Override
            @SuppressWarnings("unchecked")
            public void write(JsonWriter out, R value) throws IOException {
                // Lookup is by exact class. An instance of a subclass of a registered subtype is
                // not found and throws.
                Class<?> srcType = value.getClass();
                TypeAdapter<R> delegate = (TypeAdapter<R>) subtypeToDelegate.get(srcType);
                if (delegate == null) {
                    throw new JsonParseException("cannot serialize " + srcType.getName() + "; did you forget to register a subtype?");
                }
                // The label goes first, then the subtype's members. A member named like
                // typeFieldName would replace the label's value.
                JsonObject clone = new JsonObject();
                clone.add(typeFieldName, new JsonPrimitive(subtypeToLabel.get(srcType)));
                for (Map.Entry<String, JsonElement> e : delegate.toJsonTree(value).getAsJsonObject().entrySet()) {
                    clone.add(e.getKey(), e.getValue());
                }
                jsonElementAdapter.write(out, clone);
            }
        }.nullSafe();
    }

    /**
     * Every member must match a serialized field of the class. Nested objects of the app's own DTO
     * types are checked too, as the class their type label names if they carry one.
     */
    private void checkMembers(JsonObject jsonObject, Class<?> type) {
        Map<String, Field> fields = new HashMap<>();
        // Walks up to Object. putIfAbsent keeps the most derived field when a name repeats up the
        // chain.
        for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) || Modifier.isTransient(field.getModifiers())) {
                    continue;
                }
                SerializedName serializedName = field.getAnnotation(SerializedName.class);
                // A member matches the serialized name, the plain field name when no annotation is
                // present, or any alternate name.
                fields.putIfAbsent(serializedName != null ? serializedName.value() : field.getName(), field);
                if (serializedName != null) {
                    for (String alternate : serializedName.alternate()) {
                        fields.putIfAbsent(alternate, field);
                    }
                }
            }
        }
        for (Map.Entry<String, JsonElement> member : jsonObject.entrySet()) {
            // Nested objects still carry their label, since only the top-level label is removed in
            // read.
            if (member.getKey().equals(typeFieldName)) {
                continue;
            }
            Field field = fields.get(member.getKey());
            if (field == null) {
                throw new UnknownProperyException("Unknown property '" + member.getKey() + "' in " + type.getName());
            }
            checkNested(member.getValue(), field.getGenericType());
        }
    }

    private void checkNested(JsonElement value, Type declaredType) {
        Class<?> raw = TypeToken.get(declaredType).getRawType();
        if (value.isJsonArray()) {
            // Arrays use their component type, parameterized collections their first type
            // argument. Anything else, such as a raw List, leaves the elements unchecked.
            Type elementType = raw.isArray() ? raw.getComponentType()
                    : Collection.class.isAssignableFrom(raw) && declaredType instanceof ParameterizedType
                    ? ((ParameterizedType) declaredType).getActualTypeArguments()[0] : null;
            if (elementType != null) {
                for (JsonElement element : value.getAsJsonArray()) {
                    checkNested(element, elementType);
                }
            }
        } else if (value.isJsonObject() && raw.getName().startsWith("com.telledex.dpc.") && !raw.isEnum()) {
            // A known label picks the class to check against. With no label or an unknown one, the
            // declared type is used. Primitives and nulls are never checked.
            JsonElement label = value.getAsJsonObject().get(typeFieldName);
            Class<?> labelled = label != null && label.isJsonPrimitive() ? ALL_LABELS.get(label.getAsString()) : null;
            checkMembers(value.getAsJsonObject(), labelled != null ? labelled : raw);
        }
    }
}
