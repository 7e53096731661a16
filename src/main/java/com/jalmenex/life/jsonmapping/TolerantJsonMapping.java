package com.jalmenex.life.jsonmapping;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.jsontype.TypeSerializer;
import com.fasterxml.jackson.databind.module.SimpleModule;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;

import org.joda.time.DateTime;

/**
 * TolerantJsonMapping is an extended version of JsonMapping that can
 * deserialize some commonly used primitive types in a more tolerant way.
 * E.g., strings will be deserialized into numbers or Booleans if possible,
 * and unknown enum values into null, rather than just failing.
 */
public class TolerantJsonMapping extends JsonMapping {
  private static final long serialVersionUID = 8753364240522064748L;

  public TolerantJsonMapping() {
    super();
    configure(DeserializationFeature.READ_UNKNOWN_ENUM_VALUES_AS_NULL, true);
    configure(DeserializationFeature.FAIL_ON_INVALID_SUBTYPE, false);
  }
  
  /**
   * Tolerant conversions are applied on top of JsonMapping's own mappers, so they override any
   * deserializers the base registers for the same types.
   */
  @Override
  protected SimpleModule createCustomMappers() {
    SimpleModule typeMappingModule = super.createCustomMappers();
 
    Collection<Class<? extends Number>> numericTypes = new ArrayList<Class<? extends Number>>();
    numericTypes.add(Short.class);
    numericTypes.add(Integer.class);
    numericTypes.add(Long.class);
    numericTypes.add(BigDecimal.class);

    for (Class<? extends Number> numericType : numericTypes) {
      addNumericDeserializer(typeMappingModule, numericType, numericType);

      try {
        // The wrapper's static TYPE field yields the primitive class, e.g. int for Integer, so int
        // parameters use the same lenient parsing. BigDecimal has no such field and lands in the
        // catch.
        Field primitiveType = numericType.getDeclaredField("TYPE");
        Class<?> targetClass = (Class<?>)primitiveType.get(null);
        addNumericDeserializer(typeMappingModule, targetClass, numericType);
      }
      catch (Exception exn) {
        // probably no primitive type equivalent (like for BigDecimal)
      }
    }

    typeMappingModule.addDeserializer(Boolean.class, new JsonDeserializer<Boolean>(){
      @Override
      public Boolean deserialize(JsonParser jsonParser, DeserializationContext deserializationContext) throws IOException {
        // Both JSON true and the string "true" read as "true". Any other text, including "yes" or
        // "1", gives false rather than an error.
        String value = jsonParser.readValueAs(String.class);
        return Boolean.valueOf(value);
      }
    });
    
    typeMappingModule.addDeserializer(boolean.class, new JsonDeserializer<Boolean>(){
      @Override
      public Boolean deserialize(JsonParser jsonParser, DeserializationContext deserializationContext) throws IOException {
        String value = jsonParser.readValueAs(String.class);
        return Boolean.valueOf(value);
      }
    });
    
    typeMappingModule.addSerializer(Calendar.class, new JsonSerializer<Calendar>() {
      @Override
      public void serialize(Calendar source, JsonGenerator jsonGenerator, SerializerProvider serializerProvider) throws IOException {
        // Written as an ISO-8601 string with the calendar's time zone offset.
        jsonGenerator.writeString(new DateTime(source).toString());
      }

      @Override
      public void serializeWithType(Calendar source, JsonGenerator jsonGenerator, SerializerProvider serializerProvider, TypeSerializer typeSerializer) throws IOException {
        // a property declared as the abstract Calendar is written the same way, without a type id
        serialize(source, jsonGenerator, serializerProvider);
      }
    });

    return typeMappingModule;
  }

  private <T extends Number> void addNumericDeserializer(SimpleModule module, Class targetClass, final Class<T> valueType) {
    try {
      final Constructor<T> stringConstructor = valueType.getConstructor(String.class);
      // a primitive target can't hold null, so it gets zero instead
      final T nullValue = targetClass.isPrimitive() ? stringConstructor.newInstance("0") : null;
      module.addDeserializer(targetClass, new JsonDeserializer<T>() {
        @SuppressWarnings("unchecked")
        @Override
        public T deserialize(JsonParser jsonParser, DeserializationContext deserializationContext) throws IOException {
          // Numbers arrive as text, so "42" and 42 both work. Text the constructor rejects, such
          // as "4.5" for Integer, gives null, or zero for a primitive target.
          String value = jsonParser.readValueAs(String.class);
          try {
            return stringConstructor.newInstance(value);
          }
          catch (Exception exn) {
            // we cannot parse the value
            return nullValue;
          }
        }

        @Override
        public T getNullValue(DeserializationContext deserializationContext) {
          return nullValue;
        }
      });
    }
    catch (ReflectiveOperationException e) {
      // should never happen
    }
  }
}
