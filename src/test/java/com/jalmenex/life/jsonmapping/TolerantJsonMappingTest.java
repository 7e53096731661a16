/*
 * Checks the lenient reading and writing of tolerantFactory. Quoted numbers and booleans are
 * converted to the field types, and text that cannot be converted becomes null or the primitive
 * default. An unknown enum name or an unknown "@type" id also reads as null, and the rest of the
 * object is still read. A Calendar property is written as ISO text with milliseconds and the
 * calendar's own offset.
 */
package com.jalmenex.life.jsonmapping;

import static com.jalmenex.life.jsonmapping.JsonMappingFactory.tolerantFactory;
import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import org.junit.jupiter.api.Test;

class TolerantJsonMappingTest {

    enum Color { RED }

    /**
     * Mixes primitive and boxed fields so each coercion can be seen in both forms.
     */
    public static class Values {
        public int i;
        public Integer boxed;
        public long l;
        public Long boxedLong;
        public short s;
        public BigDecimal decimal;
        public Integer notANumber;
        public boolean flag;
        public Boolean text;
        public Boolean other;
        public Color color;
        public Calendar created;
    }

    @Test
    void readsTextAsNumbersBooleansAndUnknownEnumsAsNull() throws IOException {
        // "x" for an Integer yields null, "yes" for a Boolean yields false rather than null, and
        // the unknown name PURPLE for the enum yields null.
        Values v = JsonMapper.fromJson(tolerantFactory(), "{\"i\":\"42\",\"boxed\":\"42\",\"l\":\"42\",\"boxedLong\":\"42\",\"s\":\"42\","
                + "\"decimal\":\"1.25\",\"notANumber\":\"x\",\"flag\":true,\"text\":\"true\",\"other\":\"yes\",\"color\":\"PURPLE\"}", Values.class);
        assertEquals(42, v.i);
        assertEquals(42, v.boxed);
        assertEquals(42L, v.l);
        assertEquals(42L, v.boxedLong);
        assertEquals(42, v.s);
        assertEquals(new BigDecimal("1.25"), v.decimal);
        assertNull(v.notANumber);
        assertTrue(v.flag);
        assertTrue(v.text);
        assertFalse(v.other);
        assertNull(v.color);
        // "4.5" cannot become an int and null cannot become a long, so both primitives keep their
        // default 0.
        v = JsonMapper.fromJson(tolerantFactory(), "{\"i\":\"4.5\",\"l\":null}", Values.class);
        assertEquals(0, v.i);
        assertEquals(0L, v.l);
    }

    @Test
    void unknownTypeIdReadsAsNull() throws IOException {
        // The unknown type id gives a null shape, and the following "n" property is still read, so
        // reading continues past the skipped object.
        JsonTypeResolverTest.Holder holder = JsonMapper.fromJson(tolerantFactory(),
                "{\"shape\":{\"@type\":\"shop.Square\"},\"n\":\"k\"}", JsonTypeResolverTest.Holder.class);
        assertNull(holder.shape);
        assertEquals("k", holder.n);
    }

    @Test
    void writesCalendarPropertyAsIsoStringWithOffset() throws IOException {
        Values v = new Values();
        // 1700000000000 ms is 22:13:20 UTC; Berlin in November is UTC+1, so the expected text is
        // 23:13:20.000+01:00.
        v.created = new GregorianCalendar(TimeZone.getTimeZone("Europe/Berlin"));
        v.created.setTimeInMillis(1700000000000L);
        String json = JsonMapper.toJson(tolerantFactory(), v);
        assertTrue(json.contains("\"created\":\"2023-11-14T23:13:20.000+01:00\""), json);
    }
}
