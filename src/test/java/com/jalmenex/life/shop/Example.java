package com.jalmenex.life.shop;

import com.jalmenex.life.jsonmapping.JsonMapper;
import com.jalmenex.life.jsonmapping.JsonMappingFactory;
import com.jalmenex.life.jsonmapping.ParameterParser;
import com.jalmenex.life.shop.dto.Circle;
import com.jalmenex.life.shop.dto.Shape;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.List;

import javax.annotation.Nonnull;
import javax.jws.WebParam;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalDate;

/**
 * A caller of the library: writes and reads a bean, reads text values
 * tolerantly and maps a JSON body onto a method's arguments.
 */
public class Example {

    /**
     * A bean with Joda dates and an abstract-typed DTO.
     */
    public static class Order {
        public LocalDate day;
        public DateTime placed;
        public Shape shape;
    }

    /**
     * A bean read through the tolerant mapper.
     */
    public static class Reading {
        public int count;
        public Boolean paid;
    }

    /**
     * A method whose arguments are mapped from a JSON body.
     */
    public static String place(@WebParam(name = "id") @Nonnull Integer id, @WebParam(name = "tags") List<String> tags) {
        return "placed " + id + " " + tags;
    }

    /**
     * Runs the example and prints each result.
     */
    public static void main(String[] args) throws Exception {
        Order order = new Order();
        order.day = new LocalDate(2024, 3, 1);
        order.placed = new DateTime(2024, 3, 1, 12, 30, DateTimeZone.UTC);
        Circle circle = new Circle();
        circle.radius = 2.5;
        order.shape = circle;
        // The shape is written with its "@type" id because the property is declared as Shape.
        String json = JsonMapper.toJson(JsonMappingFactory.defaultFactory(), order);
        System.out.println(json);
        Order back = JsonMapper.fromJson(JsonMappingFactory.defaultFactory(), json, Order.class);
        // The shape comes back as a Circle, rebuilt from the type id.
        System.out.println(back.day + " " + back.placed + " " + back.shape.getClass().getSimpleName());

        // The tolerant factory turns the quoted "42" and "true" into int and Boolean values.
        Reading reading = JsonMapper.fromJson(JsonMappingFactory.tolerantFactory(), "{\"count\":\"42\",\"paid\":\"true\"}", Reading.class);
        System.out.println(reading.count + " " + reading.paid);

        // getMethod takes the erased parameter types, so List stands in for List<String>.
        Method place = Example.class.getMethod("place", Integer.class, List.class);
        byte[] body = "{\"tags\":[\"a\",\"b\"],\"id\":7}".getBytes(StandardCharsets.UTF_8);
        // The body keys are matched by @WebParam name, so their order does not matter. The null
        // receiver works because place is static, and this prints "placed 7 [a, b]".
        System.out.println(place.invoke(null, ParameterParser.parseParameters(place, new ByteArrayInputStream(body))));
    }
}
