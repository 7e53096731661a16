package com.jalmenex.life.jsonmapping;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonEncoding;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.Version;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.jsontype.TypeSerializer;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.databind.ser.DefaultSerializerProvider;
import com.fasterxml.jackson.databind.ser.impl.IteratorSerializer;
import com.fasterxml.jackson.databind.ser.impl.TypeWrappedSerializer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.annotation.Nullable;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;
import org.joda.time.LocalTime;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;

/**
 * Json Mapping extension of the {@link ObjectMapper}, with special mapping
 * rules for time and date related classes.
 * <p/>
 * Dates and times are written in ISO format; milliseconds are included
 * depending on {@link MillisecondEncoding}.
 * <p/>
 * The {@link JsonTypeResolver} is enabled as default typing to add type
 * information.
 */
public class JsonMapping extends ObjectMapper {

    private static final long serialVersionUID = -172000311721448393L;
    /**
     * The date and time serializers read this on every write, so changing it affects all later
     * output of this mapper.
     */
    private MillisecondEncoding includeMillisInTimestamp = MillisecondEncoding.NON_NULL;

    /**
     * Create a new mapper.
     */
    public JsonMapping() {
        // write dates as text, not as timestamps
        configure(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS, false);
        // Map keys of date types are written as text too.
        configure(SerializationFeature.WRITE_DATE_KEYS_AS_TIMESTAMPS, false);

        // change defaults
        configure(SerializationFeature.INDENT_OUTPUT, false);
        // Map entries with null values are dropped on write.
        configure(SerializationFeature.WRITE_NULL_MAP_VALUES, false);
        // JSON properties with no matching Java property are ignored on read.
        configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        // BigDecimal is written in plain notation, e.g. 1E+3 becomes 1000.
        configure(SerializationFeature.WRITE_BIGDECIMAL_AS_PLAIN, true);
        // Properties with null values are left out of the output.
        setSerializationInclusion(JsonInclude.Include.NON_NULL);
        // A property that has a getter but no setter is not serialized.
        enable(MapperFeature.REQUIRE_SETTERS_FOR_GETTERS);

        // register custom mapper modules
        registerModule(createCustomMappers());

        // enable type information
        setDefaultTyping(new JsonTypeResolver(getTypeFactory()));
    }

    public MillisecondEncoding getIncludeMillisInTimestamp() {
        return includeMillisInTimestamp;
    }

    public void setIncludeMillisInTimestamp(MillisecondEncoding newValue) {
        this.includeMillisInTimestamp = newValue;
    }

    /**
     * Turns "yyyy-MM-dd HH:mm:ss" into "yyyy-MM-ddTHH:mm:ss" so the ISO parsers accept it; index
     * 10 is the character right after a 10-character date. Null and all other strings are returned
     * unchanged.
     */
    private String fixDate(String date) {
        // replace a space between date and time with 'T'
        if (date != null && date.length() > 10 && date.charAt(10) == ' ') {
            return date.substring(0, 10) + "T" + date.substring(11);
        }
        return date;
    }

    /**
     * ALWAYS gives a fraction even for 0 (".000"), NON_NULL only when the milliseconds are not 0,
     * and NEVER gives none.
     */
    private boolean shouldEncodeMilliseconds(long millisOfSecond) {
        switch (getIncludeMillisInTimestamp()) {
            case ALWAYS: return true;
            case NON_NULL: return millisOfSecond != 0;
        }
        return false;
    }

    /**
     * Create custom mappers for Jackson types that don't follow the general
     * reflection-based mapping process.
     * 
     * @return A custom mapping module for Jackson.
     */
    @SuppressWarnings("serial")
    protected SimpleModule createCustomMappers() {
        // One module holds all custom serializers, deserializers and abstract type mappings; the
        // constructor registers it once.
        SimpleModule mapper = new SimpleModule("cgm-type-mapping", Version.unknownVersion());

        mapper.addSerializer(DateTime.class, new JsonSerializer<DateTime>() {
            final DateTimeFormatter noMillis = ISODateTimeFormat.dateTimeNoMillis();
            final DateTimeFormatter withMillis = ISODateTimeFormat.dateTime();

            @Override
            public void serialize(DateTime value, JsonGenerator gen, SerializerProvider provider) throws IOException {
                // With NON_NULL, 0 milliseconds give no fraction and 250 give ".250"; the zone
                // offset follows in both forms.
                if (shouldEncodeMilliseconds(value.getMillisOfSecond())) {
                    gen.writeString(value.toString(withMillis));
                } else {
                    gen.writeString(value.toString(noMillis));
                }
            }
        });

        mapper.addDeserializer(DateTime.class, new JsonDeserializer<DateTime>() {
            @Override
            public DateTime deserialize(JsonParser p, DeserializationContext ctxt) throws IOException {
                // A space between date and time is accepted as well as 'T'; an empty string reads
                // as null.
                String date = fixDate(p.readValueAs(String.class));
                if(date == null || date.length() == 0) {
                    return null;
                }
                return DateTime.parse(date);
            }
        });

        mapper.addSerializer(LocalDateTime.class, new JsonSerializer<LocalDateTime>() {
            final DateTimeFormatter noMillis = ISODateTimeFormat.dateTimeNoMillis();
            final DateTimeFormatter withMillis = ISODateTimeFormat.dateTime();

            @Override
            public void serialize(LocalDateTime value, JsonGenerator gen, SerializerProvider provider) throws IOException {
                if (shouldEncodeMilliseconds(value.getMillisOfSecond())) {
                    gen.writeString(value.toString(withMillis));
                } else {
                    gen.writeString(value.toString(noMillis));
                }
            }
        });

        mapper.addDeserializer(LocalDateTime.class, new JsonDeserializer<LocalDateTime>() {
            @Override
            public LocalDateTime deserialize(JsonParser p, DeserializationContext ctxt) throws IOException {
                String date = fixDate(p.readValueAs(String.class));
                if(date == null || date.length() == 0) {
                    return null;
                }
                return LocalDateTime.parse(date);
            }
        });

        mapper.addSerializer(LocalDate.class, new JsonSerializer<LocalDate>() {
            @Override
            public void serialize(LocalDate value, JsonGenerator gen, SerializerProvider provider) throws IOException {
                // LocalDate.toString gives ISO "yyyy-MM-dd", the form the deserializer below
                // reads.
                gen.writeString(value.toString());
            }
        });

        mapper.addDeserializer(LocalDate.class, new JsonDeserializer<LocalDate>() {
            @Override
            public LocalDate deserialize(JsonParser p, DeserializationContext ctxt) throws IOException {
                // Only the first 10 characters are parsed, so any time part is dropped whatever
                // its separator; a non-empty value shorter than 10 characters throws
                // StringIndexOutOfBoundsException.
                String date = p.readValueAs(String.class);
                if(date == null || date.isEmpty()) {
                    return null;
                }
                // no need to fix date, take the first 10 characters
                return LocalDate.parse(date.substring(0, 10));
            }
        });

        mapper.addSerializer(LocalTime.class, new JsonSerializer<LocalTime>() {
            final DateTimeFormatter noMillis = ISODateTimeFormat.timeNoMillis();
            final DateTimeFormatter withMillis = ISODateTimeFormat.time();

            @Override
            public void serialize(LocalTime value, JsonGenerator gen, SerializerProvider provider) throws IOException {
                if (shouldEncodeMilliseconds(value.getMillisOfSecond())) {
                    gen.writeString(value.toString(withMillis));
                } else {
                    gen.writeString(value.toString(noMillis));
                }
            }
        });

        mapper.addDeserializer(LocalTime.class, new JsonDeserializer<LocalTime>() {
            @Override
            public LocalTime deserialize(JsonParser p, DeserializationContext ctxt) throws IOException {
                String date = fixDate(p.readValueAs(String.class));
                if(date == null || date.length() == 0) {
                    return null;
                }
                return LocalTime.parse(date);
            }
        });

        mapper.addSerializer(InputStream.class, new JsonSerializer<InputStream>() {
            @Override
            public void serialize(InputStream value, JsonGenerator gen, SerializerProvider provider) throws IOException {
                // A length of -1 means unknown: the stream is read to its end and written as one
                // base64 string.
                gen.writeBinary(value, -1);
            }
        });

        mapper.addDeserializer(InputStream.class, new JsonDeserializer<InputStream>() {
            @Override
            public InputStream deserialize(JsonParser p, DeserializationContext ctxt) throws IOException {
                // Decodes the base64 text into memory and wraps it as a stream, the reverse of the
                // serializer above.
                return new ByteArrayInputStream(p.getBinaryValue());
            }
        });

        // Properties declared as Collection or Map are read into ArrayList and HashMap.
        mapper.addAbstractTypeMapping(Collection.class, ArrayList.class);
        mapper.addAbstractTypeMapping(Map.class, HashMap.class);

        return mapper;
    }

    /**
     * Serialize an object to JSON, optionally with type information.
     * 
     * @param jgen
     *            The json generator to write to.
     * @param value
     *            The object to write. Setting to <code>null</code> will output
     *            a single JSON <code>null</code> value.
     * @param valueType
     *            The type to serialize this as (optional). If
     *            <code>null</code>, the dynamic type of the value is used. If
     *            specified and the value is of a different class, type
     *            information for the value's class will also be output.
     * @throws IOException
     *             if any mapping occurs.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void writeObject(JsonGenerator jgen, Object value, @Nullable Type valueType) throws IOException {
        // null values
        if (value == null) {
            // A null value writes JSON null whatever the declared type.
            jgen.writeNull();
            return;
        }
        // no types, use dynamic value
        if (valueType == null) {
            // With no declared type, the generator's codec picks the serializer from the runtime
            // class.
            jgen.writeObject(value);
            return;
        }

        // ok, static type given, use it to handle static type and look up
        // actual serializer
        // using type like this is bit tricky, since we do have 3 types to
        // consider: declared, serialization (which may differ from declared),
        // and runtime (which only affects polymorphic types -- those that
        // use type id)
        JavaType statBaseType = _typeFactory.constructType(valueType);

        final SerializerProvider provider = getSerializerProvider();
        final SerializerProvider serP;
        // The mapper's own provider serves as a template; serializers are looked up on an instance
        // built for the current configuration.
        if(provider instanceof DefaultSerializerProvider) {
            // create a provider instance for the current configuration
            serP = ((DefaultSerializerProvider)provider).createInstance(getSerializationConfig(), getSerializerFactory());
        } else {
            serP = provider;
        }

        // Three cases: an iterator; a value whose class equals the declared type, a container, or
        // a primitive declared type (int.class never equals the Integer class of the value); and
        // everything else, which gets a type id.
        JsonSerializer<Object> ser;
        
        Class<?> rawClass = value.getClass();
        
        // An anonymous subclass is compared through its superclass, so a value declared as that
        // superclass gets no type id.
        if(rawClass.isAnonymousClass()) {
        	rawClass = rawClass.getSuperclass();
        }
        
        // The element type of an iterator has to come from the declared type, since the runtime
        // value does not carry it.
        if(value instanceof Iterator) {
            // We need to match the type of the Iterator with a JavaType instance
            // First extract the generic type information and then produce a JavaType.
            JavaType iterType = null;
            // Walks from the declared type up the generic superclass chain and takes the first
            // type argument that is a plain class: Iterator<String> gives String. A wildcard or
            // type-variable argument ends the search, and interfaces are never searched.
            Type cType = valueType;
            while(cType != null) {
                if(cType instanceof ParameterizedType) {
                    Type actTypeArg = ((ParameterizedType) cType).getActualTypeArguments()[0];
                    // check if compatible type
                    if(actTypeArg instanceof Class) {
                        iterType = _typeFactory.constructType(actTypeArg);
                        break;
                    }
                }
                if(cType instanceof Class && ((Class<?>)cType).getGenericSuperclass() != null) {
                    // continue with the generic super class, which carries its type arguments
                    cType = ((Class<?>)cType).getGenericSuperclass();
                    continue;
                }
                break;
            }
            
            
            if(iterType == null) {
                throw new IllegalArgumentException("Could not determine element type of iterator");
            }
            
            TypeSerializer typeSer = getSerializerFactory().createTypeSerializer(getSerializationConfig(), iterType);
            // Elements are written as the resolved element type, with type ids when the resolver
            // applies to it.
            ser = (JsonSerializer) new IteratorSerializer(iterType, true, typeSer);
        } else if (valueType == rawClass || statBaseType.isContainerType() || (valueType instanceof Class<?> && ((Class<?>)valueType).isPrimitive())) {
            // type matches, is a container or a primitive: no type information needed
            ser = serP.findTypedValueSerializer(statBaseType, true, null);
        } else {
            // declared type differs from the runtime class: wrap with type information
            TypeSerializer typeSer = getSerializerFactory().createTypeSerializer(getSerializationConfig(), statBaseType);
            // The type id comes from the declared type, while the value serializer comes from the
            // runtime class.
            JavaType dynBaseType = _typeFactory.constructType(value.getClass());
            ser = serP.findTypedValueSerializer(dynBaseType, true, null);
            ser = new TypeWrappedSerializer(typeSer, ser);
        }
        // The same per-call provider is used, so nested values see the same configuration as the
        // lookups above.
        ser.serialize(value, jgen, serP);
    }

    /**
     * Serialize an object to a JSON string, written internally as UTF-8.
     * 
     * @param value Object to serialize
     * @param valueType The declared type of the value, can be <code>null</code> for
     *    automatic detection.
     */
    public String writeObjectAsString(Object value, @Nullable Type valueType) throws IOException {
        ByteArrayOutputStream sw = new ByteArrayOutputStream();
        // Written as UTF-8 bytes and decoded again below with the same charset.
        JsonGenerator gen = _jsonFactory.createGenerator(sw, JsonEncoding.UTF8);
        writeObject(gen, value, valueType);
        // Closing flushes buffered output into sw; reading the bytes before this could miss
        // content.
        gen.close();
        return new String(sw.toByteArray(), Charset.forName("UTF-8"));
    }
}
