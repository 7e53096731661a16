/*
 * Checks how JsonMapper's static toJson and fromJson calls behave through a JsonFactory. Joda date
 * and time values are written as ISO text, and a JsonMapping's MillisecondEncoding setting
 * controls the millisecond part. The same JSON is read from a String, a byte array and an
 * InputStream with the same result. String, InputStream and JsonNode targets are handled
 * specially, and InputStream fields are written as Base64 text.
 */
package com.jalmenex.life.jsonmapping;

import static com.jalmenex.life.jsonmapping.JsonMappingFactory.defaultFactory;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.*;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;
import org.joda.time.LocalTime;
import org.junit.jupiter.api.Test;

class JsonMapperTest {

    /**
     * Fixture bean whose fields left null do not appear in the written JSON; the expected text
     * below has no "data" key.
     */
    public static class Dates {
        public DateTime dateTime;
        public LocalDateTime localDateTime;
        public LocalDate localDate;
        public InputStream data;
    }

    @Test
    void writesJodaValuesAsIsoStringsWithMillisAsConfigured() throws IOException {
        Dates dates = new Dates();
        // With zero milliseconds the default factory writes "12:30:05Z" with no fraction, while
        // the 7 ms LocalDateTime below is written as ".007", so the default omits only a zero
        // millisecond part.
        dates.dateTime = new DateTime(2024, 3, 1, 12, 30, 5, 0, DateTimeZone.UTC);
        dates.localDateTime = new LocalDateTime(2024, 3, 1, 12, 30, 5, 7);
        dates.localDate = new LocalDate(2024, 3, 1);
        assertEquals("{\"dateTime\":\"2024-03-01T12:30:05Z\",\"localDateTime\":\"2024-03-01T12:30:05.007\",\"localDate\":\"2024-03-01\"}",
                JsonMapper.toJson(defaultFactory(), dates));

        // The mapping is changed after the factory is built, and the results still follow each
        // change, so the setting is read at write time rather than copied when the factory is
        // created.
        JsonMapping mapping = new JsonMapping();
        JsonFactory factory = new JsonFactory(mapping);
        mapping.setIncludeMillisInTimestamp(MillisecondEncoding.ALWAYS);
        assertEquals("\"12:30:05.000\"", JsonMapper.toJson(factory, new LocalTime(12, 30, 5)));
        mapping.setIncludeMillisInTimestamp(MillisecondEncoding.NEVER);
        // NEVER drops the 7 ms entirely instead of rounding it.
        assertEquals("\"12:30:05\"", JsonMapper.toJson(factory, new LocalTime(12, 30, 5, 7)));
    }

    @Test
    void readsFromStringBytesAndStream() throws IOException {
        // The date uses a space instead of 'T' and still parses, the empty localDate string reads
        // as null, and the unknown property is skipped without error.
        String json = "{\"dateTime\":\"2024-03-01 12:30:05Z\",\"localDate\":\"\",\"unknown\":1}";
        byte[] bytes = json.getBytes(UTF_8);
        for (Dates dates : List.of(JsonMapper.fromJson(defaultFactory(), json, Dates.class),
                JsonMapper.fromJson(defaultFactory(), bytes, Dates.class),
                JsonMapper.fromJson(defaultFactory(), new ByteArrayInputStream(bytes), Dates.class))) {
            assertEquals(new DateTime(2024, 3, 1, 12, 30, 5, 0, DateTimeZone.UTC).getMillis(), dates.dateTime.getMillis());
            assertNull(dates.localDate);
        }
        // A String target gets the input text back unchanged, and an InputStream target gets the
        // very same stream instance back.
        assertEquals(json, JsonMapper.fromJson(defaultFactory(), bytes, String.class));
        InputStream in = new ByteArrayInputStream(bytes);
        assertSame(in, JsonMapper.fromJson(defaultFactory(), in, InputStream.class));
        assertEquals(1, JsonMapper.fromJson(defaultFactory(), json, JsonNode.class).get("unknown").asInt());
        assertEquals(1, ((JsonNode)JsonMapper.rawFromJson(defaultFactory(), json)).get("unknown").asInt());
        // Truncated input surfaces as an IOException rather than a partly filled bean.
        assertThrows(IOException.class, () -> JsonMapper.fromJson(defaultFactory(), "{\"localDate\":", Dates.class));
    }

    @Test
    void writesStreamsAsBase64AndReadsThemBack() throws IOException {
        Dates dates = new Dates();
        dates.data = new ByteArrayInputStream(new byte[] {1, 2, 3});
        String json = JsonMapper.toJson(defaultFactory(), dates);
        // The stream's three bytes are written as four Base64 characters, and reading them back
        // yields a stream with the same bytes.
        assertEquals("{\"data\":\"AQID\"}", json);
        assertArrayEquals(new byte[] {1, 2, 3}, JsonMapper.fromJson(defaultFactory(), json, Dates.class).data.readAllBytes());
    }
}
