package com.jalmenex.life.jsonmapping;

import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.databind.DatabindContext;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.jsontype.impl.TypeIdResolverBase;
import com.fasterxml.jackson.databind.type.TypeFactory;

import java.io.InputStream;

/**
 * Extended type resolver.
 * <p/>
 * Type information is added for non-concrete types, but not for containers
 * (we can/should always parse containers without type information) or input
 * streams.
 * <p/>
 * Type ids drop the 'com.jalmenex.life.' prefix and the '.dto.' package part.
 */
public class JsonTypeResolver extends ObjectMapper.DefaultTypeResolverBuilder {
    private static final long serialVersionUID = -2736382593342722231L;

    public JsonTypeResolver(TypeFactory factory) {
        // useForType below narrows this further, e.g. Object is concrete and so gets no type id.
        super(ObjectMapper.DefaultTyping.OBJECT_AND_NON_CONCRETE);

        // customize id type mapping
        init(JsonTypeInfo.Id.NAME, new TypeIdResolverBase(null, factory) {

            @Override
            public String idFromValue(Object value) {
                return idFromValueAndType(value, value.getClass());
            }

            @Override
            public String idFromValueAndType(Object value, Class<?> suggestedType) {
                // Drops the prefix and every ".dto." part, e.g. "com.jalmenex.life.foo.dto.Bar"
                // becomes "foo.Bar".
                String id = suggestedType.getName();
                return id.replace("com.jalmenex.life.", "").replace(".dto.", ".");
            }

            @Override
            public JavaType typeFromId(String id) {
                return typeFromId(null, id);
            }

            @Override
            public JavaType typeFromId(DatabindContext context, String id) {
                // Reverses the id by splitting at the first dot, so "foo.Bar" becomes
                // "com.jalmenex.life.foo.dto.Bar". This matches the written id only for classes
                // named com.jalmenex.life.<one package>.dto.<name>; an id with no dot is used
                // unchanged as the class name.
                int pos = id.indexOf('.');
                if (pos >= 0) {
                    id = "com.jalmenex.life." + id.substring(0, pos) + ".dto." + id.substring(pos + 1);
                }
                try {
                    return factory.constructType(factory.findClass(id));
                } catch (ClassNotFoundException e) {
                    // unknown id: Jackson fails or, with FAIL_ON_INVALID_SUBTYPE off, reads null
                    return null;
                }
            }

            @Override
            public JsonTypeInfo.Id getMechanism() {
                return JsonTypeInfo.Id.CUSTOM;
            }
        });

        // The id is written as an "@type" property inside the JSON object.
        inclusion(JsonTypeInfo.As.PROPERTY);
        typeProperty("@type");
    }

    @Override
    public boolean useForType(JavaType t) {
        // Only non-concrete, non-container types get a type id; InputStream is excluded so it
        // stays the plain base64 string written by the custom serializer.
        return !t.isContainerType() &&
                !t.isConcrete() &&
                // these aren't mapped as streams otherwise
                !InputStream.class.isAssignableFrom(t.getRawClass());
    }

    /**
     * Return current property name used for type information.
     * 
     * @return Currently configured property name used for including type
     *         information (if any); null if none
     */
    @Override
    public String getTypeProperty() {
        return super.getTypeProperty();
    }
}
