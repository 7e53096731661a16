package com.jalmenex.life.jsonmapping;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.TreeNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.nio.charset.Charset;

import javax.annotation.Nonnull;

/**
 * Helper class for mapping between JSON and object data structures.
 * <p/>
 * This uses the Jackson mapping engine (com.fasterxml.jackson.*) through a
 * given {@link JsonFactory}, which may contain a specific mapper such as
 * {@link JsonMapping}.
 * <p/>
 * To use this helper class, refer to
 * {@link #toJson(JsonFactory, Object)},
 * {@link #fromJson(JsonFactory, String, Class)},
 * {@link #fromJson(JsonFactory, byte[], Class)} and
 * {@link #fromJson(JsonFactory, java.io.InputStream, Class)}. <br>
 * For other setups, create a new ObjectMapper and configure it to your
 * requirements, and then use
 * {@link ObjectMapper#writeValue(java.io.File, Object)} and
 * {@link ObjectMapper#readValue(String, Class)} methods.
 * <p/>
 * For setups with type information, see the {@link JsonMapping} class and
 * these utility methods:
 * <ul>
 * <li>{@link JsonMapping#writeObject(JsonGenerator, Object, java.lang.reflect.Type)}</li>
 * <li>{@link JsonMapping#writeObjectAsString(Object, java.lang.reflect.Type)}</li>
 * <li>{@link ObjectMapper#writeValueAsString(Object)}</li>
 * <li>{@link ObjectMapper#writeValue(JsonGenerator, Object)}</li>
 * </ul>
 */
public class JsonMapper {

    /**
     * Holds static helpers only; it is never instantiated.
     */
    private JsonMapper() {
    }

    /*
     *************************************************************************
     * Object / json matchers
     *************************************************************************
     */

    /**
     * Create an object from a JSON string.
     * <p/>
     * If the target is {@link String} the value is returned unchanged; if it
     * is {@link InputStream} a stream over its UTF-8 bytes is returned.
     * 
     * @param factory
     *            the JSON factory to use, might contain a specific mapper.
     * @param json
     *            The json value to parse
     * @param target
     *            Object class to create
     * @throws java.io.IOException
     *             if any parse or mapping error occurs
     */
    public static <T> T fromJson(JsonFactory factory, String json, Class<T> target) throws IOException {
        // A String target gets the input back as is, without parsing, so text that is not valid
        // JSON passes through unchanged.
        if(target.equals(String.class)) {
            return (T)json;
        }
        if(target.equals(InputStream.class)) {
            // The stream holds the UTF-8 bytes of the input; nothing is parsed.
            return (T)new ByteArrayInputStream(json.getBytes(Charset.forName("UTF-8")));
        }
        return fromJson(factory.createParser(json), target);
    }

    /**
     * Create an object from a JSON encoded byte array.
     * <p/>
     * The byte array is expected to hold a UTF-8 encoded JSON string.
     * 
     * @param factory
     *            the JSON factory to use, might contain a specific mapper.
     * @param json
     *            The json value to parse
     * @param target
     *            Object class to create
     * @throws java.io.IOException
     *             if any parse or mapping error occurs
     */
    public static <T> T fromJson(JsonFactory factory, @Nonnull byte[] json, @Nonnull Class<T> target) throws IOException {
        if(target.equals(String.class)) {
            return (T)new String(json, Charset.forName("UTF-8"));
        }
        if(target.equals(InputStream.class)) {
            // ByteArrayInputStream reads the caller's array directly, so later changes to the
            // array show through the stream.
            return (T)new ByteArrayInputStream(json);
        }
        return fromJson(factory.createParser(json), target);
    }

    /**
     * Create an un-typed, raw object from a JSON string.
     * 
     * @param factory
     *            the JSON factory to use, might contain a specific mapper.
     * @param json
     *            The json value to parse
     * @throws IOException
     *             if any parse or mapping error occurs
     */
    public static <T extends TreeNode> T rawFromJson(JsonFactory factory, @Nonnull String json) throws IOException {
        return rawFromJson(factory.createParser(json));
    }

    /**
     * Create an object from a JSON encoded input stream.
     * <p/>
     * The JSON is expected to be in UTF-8 format.
     * 
     * @param factory
     *            the JSON factory to use, might contain a specific mapper.
     * @param in
     *            The stream to read the JSON from.
     * @param target
     *            Object class to create
     * @throws IOException
     *             if any parse or mapping error occurs
     */
    public static <T> T fromJson(JsonFactory factory, InputStream in, Class<T> target) throws IOException {
        // Reads the whole stream as UTF-8 text in chunks of up to 100 chars; the stream is left
        // open.
        if(target.equals(String.class)) {
            StringBuilder sb = new StringBuilder();
            char[] buf = new char[100];
            int c;
            InputStreamReader reader = new InputStreamReader(in, Charset.forName("UTF-8"));
            while((c = reader.read(buf, 0, buf.length)) >= 0) {
                sb.append(buf, 0, c);
            }
            return (T)sb.toString();
        }
        if(target.equals(InputStream.class)) {
            // The stream is returned unread and unwrapped, and also left open.
            return (T)in;
        }
        // Closing the parser also closes the stream when the factory has AUTO_CLOSE_SOURCE on,
        // which is the Jackson default.
        return fromJson(factory.createParser(in), target);
    }

    /**
     * Serialize the given object to JSON content.
     * 
     * @param factory
     *            the JSON factory to use, might contain a specific mapper.
     * @param o
     *            Object to serialize
     * @throws IOException
     *             if any mapping error occurs
     */
    public static String toJson(JsonFactory factory, Object o) throws IOException {
        StringWriter stringWriter = new StringWriter();
        JsonGenerator generator = factory.createGenerator(stringWriter);
        try {
            // Needs a factory that carries a codec, such as a JsonMapping; Jackson throws
            // IllegalStateException otherwise.
            generator.writeObject(o);
        } finally {
            // Closing flushes the generator's buffer into the writer, so the string is only
            // complete after this.
            generator.close();
        }
        return stringWriter.toString();
    }

    /**
     * Create an object from a JSON encoded parser.
     * <p/>
     * NOTE this will close the parser stream.
     * 
     * @param parser
     *            Input mapping to get JSON from
     * @param target
     *            Object class to create
     * @throws IOException
     *             if any parse or mapping error occurs
     */
    private static <T> T fromJson(JsonParser parser, Class<T> target) throws IOException {
        // Tree targets such as JsonNode are read with readTree instead of data binding.
        if(TreeNode.class.isAssignableFrom(target)) {
            return rawFromJson(parser);
        }
        try {
            // Binding uses the codec of the parser's factory, so a factory without one fails here.
            return parser.readValueAs(target);
        } finally {
            parser.close();
        }
    }

    /**
     * Create a raw, untyped object from a JSON encoded content.
     * <p/>
     * NOTE this will close the parser stream.
     * 
     * @param parser
     *            Input mapping to get JSON from
     * @throws IOException
     *             if any parse or mapping error occurs
     */
    private static <T extends TreeNode> T rawFromJson(JsonParser parser) throws IOException {
        // This is a plain ObjectMapper, so the settings and custom mappers of the factory's mapper
        // do not apply when reading trees.
        ObjectMapper mapper = new ObjectMapper();
        try {
            return mapper.readTree(parser);
        } finally {
            parser.close();
        }
    }

}
