/*
 * Checks how values declared as the abstract Shape type carry an "@type" id. The id is written
 * ahead of the fields, is used to pick Circle when reading, and an unknown id fails under the
 * default factory. JsonMapping.writeObjectAsString adds the id only when the declared type is not
 * the runtime class. For Iterator values it takes the element type from a generic type or from a
 * subclass declaration.
 */
package com.jalmenex.life.jsonmapping;

import static com.jalmenex.life.jsonmapping.JsonMappingFactory.defaultFactory;
import static org.junit.jupiter.api.Assertions.*;

import com.jalmenex.life.shop.dto.Circle;
import com.jalmenex.life.shop.dto.Shape;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import org.junit.jupiter.api.Test;

class JsonTypeResolverTest {

    /**
     * Fixture with an abstract-typed property next to a plain one; the tolerant test reuses it to
     * check that reading continues after a skipped value.
     */
    public static class Holder {
        public Shape shape;
        public String n;
    }

    /**
     * Generic iterator wrapper; ShapeIterator fixes its element type only through this
     * superclass's type argument.
     */
    abstract static class Base<T> implements Iterator<T> {
        final Iterator<T> items;

        Base(Iterator<T> items) {
            this.items = items;
        }

        public boolean hasNext() {
            return items.hasNext();
        }

        public T next() {
            return items.next();
        }
    }

    static class ShapeIterator extends Base<Shape> {
        ShapeIterator(Iterator<Shape> items) {
            super(items);
        }
    }

    /**
     * Expected text for a Circle written where a Shape was declared: the type id comes first, then
     * the fields.
     */
    static final String CIRCLE = "{\"@type\":\"shop.Circle\",\"radius\":2.5}";

    static Circle circle() {
        Circle circle = new Circle();
        circle.radius = 2.5;
        return circle;
    }

    @Test
    void abstractPropertyIsWrittenWithTypeIdAndReadBack() throws IOException {
        Holder holder = new Holder();
        holder.shape = circle();
        String json = JsonMapper.toJson(defaultFactory(), holder);
        assertEquals("{\"shape\":" + CIRCLE + "}", json);
        assertEquals(2.5, ((Circle)JsonMapper.fromJson(defaultFactory(), json, Holder.class).shape).radius);
        // "shop.Square" is not a known id, so the default factory fails with IOException instead
        // of returning null.
        assertThrows(IOException.class,
                () -> JsonMapper.fromJson(defaultFactory(), "{\"shape\":{\"@type\":\"shop.Square\"}}", Holder.class));
    }

    @Test
    void writeObjectAddsTypeIdOnlyWhenDeclaredTypeDiffers() throws IOException {
        JsonMapping mapping = new JsonMapping();
        // Declared Shape with a Circle value gets the id; declared Circle, the exact runtime
        // class, gets plain fields.
        assertEquals(CIRCLE, mapping.writeObjectAsString(circle(), Shape.class));
        assertEquals("{\"radius\":2.5}", mapping.writeObjectAsString(circle(), Circle.class));
        List<Shape> shapes = List.of(circle());
        // The element type Shape comes from the generic type built here, so each element is
        // written with its id inside a JSON array.
        assertEquals("[" + CIRCLE + "]", mapping.writeObjectAsString(shapes.iterator(),
                ParameterParser.createGenericType(Iterator.class, Shape.class)));
        assertEquals("[" + CIRCLE + "]", mapping.writeObjectAsString(new ShapeIterator(shapes.iterator()), ShapeIterator.class));
        // A raw Iterator gives no element type and is rejected with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> mapping.writeObjectAsString(shapes.iterator(), Iterator.class));
    }
}
