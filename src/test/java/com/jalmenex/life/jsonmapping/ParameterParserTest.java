/*
 * Checks ParameterParser, which turns a JSON body into a method's argument array. A JSON array is
 * matched to parameters by position, and an object by the @WebParam names. Values are converted to
 * each parameter's generic type, and a @Nonnull parameter that is missing or null is rejected. A
 * second overload takes a positioned JsonParser and an explicit list of types.
 */
package com.jalmenex.life.jsonmapping;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.*;

import com.fasterxml.jackson.core.JsonParser;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nonnull;
import javax.jws.WebParam;

import org.junit.jupiter.api.Test;

class ParameterParserTest {

    static void m(@WebParam(name = "id") @Nonnull Integer id, @WebParam(name = "tags") List<String> tags,
            @WebParam(name = "codes") Set<Integer> codes, @WebParam(name = "names") Map<UUID, String> names) {
    }

    static void arr(List<String>[] lists) {
    }

    /**
     * Looks the method up by name, keeping the last match; the fixture names here are unique.
     */
    static Object[] parse(String name, String body) throws Exception {
        Method method = null;
        for (Method candidate : ParameterParserTest.class.getDeclaredMethods()) {
            if (candidate.getName().equals(name)) {
                method = candidate;
            }
        }
        return ParameterParser.parseParameters(method, new ByteArrayInputStream(body.getBytes(UTF_8)));
    }

    @Test
    void mapsBodyByPositionAndByName() throws Exception {
        UUID key = UUID.randomUUID();
        // The repeated 1 collapses into the Set, and the string key is converted to a UUID because
        // the Map's key type is UUID.
        assertArrayEquals(new Object[] {7, List.of("x"), Set.of(1, 2), Map.of(key, "k")},
                parse("m", "[7,[\"x\"],[1,2,1],{\"" + key + "\":\"k\"}]"));
        // In object form the key order does not matter, an unknown key is skipped even when its
        // value is a nested object, and parameters with no key become null.
        assertArrayEquals(new Object[] {7, List.of("x"), null, null}, parse("m", "{\"extra\":{\"q\":1},\"tags\":[\"x\"],\"id\":7}"));
        assertArrayEquals(new Object[] {7, null, null, null}, parse("m", "{\"extra\":[1,2],\"id\":7}"));
        // For a List<String>[] parameter the result is a real List[] array, each element read as a
        // list of strings.
        Object[] lists = (Object[])parse("arr", "[[[\"a\"],[\"b\",\"c\"]]]")[0];
        assertEquals(List[].class, lists.getClass());
        assertArrayEquals(new Object[] {List.of("a"), List.of("b", "c")}, lists);
    }

    @Test
    void rejectsMissingNonnullArgumentAndEmptyBody() {
        // An empty array leaves the @Nonnull id unset and an explicit null is treated the same,
        // both failing with IllegalArgumentException; an empty body instead fails with
        // IOException.
        assertThrows(IllegalArgumentException.class, () -> parse("m", "[]"));
        assertThrows(IllegalArgumentException.class, () -> parse("m", "{\"id\":null}"));
        assertThrows(IOException.class, () -> parse("m", ""));
    }

    @Test
    void mapsBodyOntoGivenTypes() throws IOException {
        JsonParser json = JsonMappingFactory.defaultFactory().createParser("[[\"a\"],5]");
        // The parser is moved onto the opening bracket before it is handed over.
        json.nextToken();
        // The second value becomes 5L because the given type is Long.
        assertArrayEquals(new Object[] {List.of("a"), 5L}, ParameterParser.parseParameters(json,
                ParameterParser.getParameterTypes(ParameterParser.createGenericType(List.class, String.class), Long.class)));
    }
}
