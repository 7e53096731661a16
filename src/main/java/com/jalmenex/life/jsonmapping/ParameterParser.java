package com.jalmenex.life.jsonmapping;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.type.TypeFactory;

import java.io.IOException;
import java.io.InputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Array;
import java.lang.reflect.GenericArrayType;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.jws.WebParam;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Maps a JSON request body onto the argument array of a reflected method, either by position (a
 * JSON array) or by parameter name (a JSON object).
 */
public class ParameterParser {
  private ParameterParser() {
  }

  private final static Logger LOG = LoggerFactory.getLogger(ParameterParser.class);

  public static Object[] parseParameters(Method method, InputStream data) throws IOException {
    JsonParser json = JsonMappingFactory.defaultFactory().createParser(data);
    try {
      // Moves onto the first token so the overload below can tell an array body from an object
      // body; an empty stream leaves no current token and ends in the "Unexpected type" error.
      json.nextToken();
      return parseParameters(json, getParameterTypes(method));
    }
    finally {
      json.close();
    }
  }

  /**
   * Creates a new Type object on the fly to describe a map, collection, or array
   * 
   * @param theClass - raw class (Map, Collection, List, etc)
   * @param arguments - type arguments 
   * @return - merged parameterized type
   */
  public static Type createGenericType(final Class<?> theClass, final Type ... arguments) {
    // Only equality-free getters are provided, so readValue can use this type through its
    // ParameterizedType branch but it will not compare equal to types obtained by reflection.
    return new ParameterizedType() {
      public Type[] getActualTypeArguments() {
        return arguments;
      }

      public Type getRawType() {
        return theClass;
      }

      public Type getOwnerType() {
        return null;
      }
    };
  }

  /**
   * Bean that holds the java type of a parameter and whether the type is nullable or not
   */
  public static class TypeNullablePair {
    public final Type type;
    public final boolean nullable;

    public TypeNullablePair(Type type, boolean nullable) {
      this.type = type;
      this.nullable = nullable;
    }
  }

  public static LinkedHashMap<String, TypeNullablePair> getParameterTypes(Method method) {
    Type[] parameterTypes = method.getGenericParameterTypes();
    // retrieve the parameter annotations for each parameter, so that we can extract
    // the @WebParam annotation
    Annotation[][] parameterAnnotations = method.getParameterAnnotations();

    // by default, the name of the parameter is just the position
    LinkedHashMap<String, TypeNullablePair> parameters = new LinkedHashMap<String, TypeNullablePair>(parameterTypes.length, 1);
    for (int i = 0; i < parameterTypes.length; ++i) {
      String paramName = String.valueOf(i);
      boolean nullable = true;
      for (int j = 0; j < parameterAnnotations[i].length; ++j) {
        // check whether we have a name set for this parameter
        if (parameterAnnotations[i][j].annotationType() == WebParam.class) {
          paramName = ((WebParam)parameterAnnotations[i][j]).name();
        }
        else if (parameterAnnotations[i][j].annotationType() == Nonnull.class) {
          nullable = false;
        }
       }
      parameters.put(paramName, new TypeNullablePair(parameterTypes[i], nullable));
    }

    if (LOG.isTraceEnabled()) {
      LOG.trace("Params for method {}", method.getName());
      for (Map.Entry<String, TypeNullablePair> entry : parameters.entrySet()) {
        LOG.trace("  {} => {}{}", entry.getKey(), entry.getValue().type, entry.getValue().nullable ? " (nullable)" : "");
      }
    }
    return parameters;
  }

  /**
   * Every parameter is nullable and named by its index, e.g. three types give keys "0", "1", "2".
   */
  public static LinkedHashMap<String, TypeNullablePair> getParameterTypes(Type... parameterTypes) {
    // by default, the name of the parameter is just the position
    LinkedHashMap<String, TypeNullablePair> parameters = new LinkedHashMap<String, TypeNullablePair>(parameterTypes.length, 1);
    for (int i = 0; i < parameterTypes.length; ++i) {
      String paramName = String.valueOf(i);
      parameters.put(paramName, new TypeNullablePair(parameterTypes[i], true));
    }
    return parameters;
  }

  private static void throwNullArgument(String name) {
    throw new IllegalArgumentException("Method parameter " + name + " may not be null");
  }

  /**
   * Returns one value per map entry in map order, whichever body form is used. A non-nullable
   * parameter that ends up null raises IllegalArgumentException.
   */
  public static Object[] parseParameters(@Nonnull JsonParser json, @Nonnull LinkedHashMap<String, TypeNullablePair> parameterTypes) throws IOException {
    Collection<Object> arguments = new ArrayList<Object>(parameterTypes.size());
    int n = 0;

    if (json.getCurrentToken() == JsonToken.START_ARRAY) {
      Iterator<String> parameterList = parameterTypes.keySet().iterator();
      for (;;) {
        JsonToken nextToken = json.nextToken();
        if (nextToken == JsonToken.END_ARRAY) {
          break;
        }
        else if (parameterList.hasNext()) {
          String parameterName = parameterList.next();
          TypeNullablePair parameterType = parameterTypes.get(parameterName);

          Object arg = readValue(json, "[" + n + "]", parameterType.type);
          // Always true while parameterList still has entries, since n counts the entries already
          // taken.
          if (n < parameterTypes.size()) {
            if (arg == null && !parameterType.nullable) {
              throwNullArgument(parameterName);
            }
            arguments.add(arg);
            ++n;
          }
        }
      }

      // Parameters not supplied in the array are filled with null, or rejected when marked
      // @Nonnull.
      while (parameterList.hasNext()) {
        String parameterName = parameterList.next();
        TypeNullablePair parameterType = parameterTypes.get(parameterName);
        if (parameterType.nullable) {
          arguments.add(null);
        }
        else {
          throwNullArgument(parameterName);
        }
      }
    }
    else if (json.getCurrentToken() == JsonToken.START_OBJECT) {
      // Fields naming no parameter are skipped with their whole value, nested or not.
      Map<String, Object> args = new HashMap<>();
      for (;;) {
        JsonToken nextToken = json.nextToken();
        if (nextToken == JsonToken.END_OBJECT) {
          break;
        }
        if (json.getCurrentToken() != JsonToken.FIELD_NAME) {
          throw new IOException("Expected field name but got " + json.getCurrentToken() + " at " + json.getCurrentLocation());
        }
        String paramName = json.getText();
        json.nextToken(); // advance to value

        TypeNullablePair parameterType = parameterTypes.get(paramName);
        if (parameterType != null) {
          Object arg = readValue(json, paramName, parameterType.type);
          args.put(paramName, arg);
        }
        else {
          json.skipChildren();
        }
      }
      // A parameter missing from the object and one given as JSON null both become null here. A
      // repeated field keeps the last value.
      for (String paramName : parameterTypes.keySet()) {
        Object arg = args.get(paramName);
        if (arg == null && !parameterTypes.get(paramName).nullable) {
          throwNullArgument(paramName);
        }
        arguments.add(arg);
        ++n;
      }
    }
    else {
      throw new IOException("Unexpected type of parameter encoding: " + json.getCurrentToken());
    }
    return arguments.toArray();
  }

  /**
   * The parser must stand on the first token of the value. Container branches leave it on the
   * closing token, matching what readValueAs does for single values.
   */
  private static Object readValue(JsonParser json, String name, Type expectedType) throws IOException {
    if (json.getCurrentToken() == JsonToken.VALUE_NULL) {
      return null;
    }
    else if (expectedType instanceof Class) {
      // for any regular Java objects or atomics, we can just read the value from the JsonParser
      return json.readValueAs((Class)expectedType);
    }
    else if (byte[].class == expectedType) {
      // binary decoding with Base64
      return json.getBinaryValue();
    }
    else if (expectedType instanceof ParameterizedType) {
      ParameterizedType parameterizedType = (ParameterizedType)expectedType;
      if (parameterizedType.getRawType() instanceof Class) {
        Class<?> rawType = (Class<?>)parameterizedType.getRawType();
        if (Collection.class.isAssignableFrom(rawType)) {
          // for generic types Collection<T>, first try to instantiate the collection using
          // the raw type, creating either an ArrayList or a HashSet for interface types
          // Collection or Set.
          Collection<Object> result = null;
          // Interface Set becomes a HashSet and any other interface, such as List or Collection,
          // becomes an ArrayList. Concrete classes need a public no-argument constructor;
          // otherwise the type falls through to "Unsupported parameter type".
          if (rawType == Set.class) {
            result = new HashSet<>();
          }
          else if (rawType.isInterface()) {
            result = new ArrayList<>();
          }
          else {
            try {
              result = (Collection<Object>)rawType.newInstance();
            }
            catch (Exception exn) {
              // it seems that we cannot instantiate this collection type
            }
          }
          if (result != null) {
            // we can create the collection, now let's try to read the elements from the array
            Type valueType = parameterizedType.getActualTypeArguments()[0];
            if (json.getCurrentToken() != JsonToken.START_ARRAY) {
              throw new IOException("Expected start of list for element \"" + name + "\". Expected Java Type was Collection<" + valueType + "> but instead found "
                  + json.getCurrentToken() + " at " + json.getCurrentLocation());
            }
            int n = 0;
            for (;;) {
              JsonToken nextToken = json.nextToken();
              if (nextToken == JsonToken.END_ARRAY) {
                break;
              }
              Object element = readValue(json, name + "[" + n + "]", valueType);
              result.add(element);
              ++n;
            }
            return result;
          }
        }
        else if (Map.class.isAssignableFrom(rawType)) {
          // similar to above, we need to create a map from a generic Map<K, V> type

          Map<Object, Object> result = null;
          if (rawType.isInterface()) {
            result = new HashMap<>();
          }
          else {
            try {
              result = (Map<Object, Object>)rawType.newInstance();
            }
            catch (Exception exn) {
              // it seems that we cannot instantiate this map type
            }
          }
          if (result != null) {
            // we can create the map, now let's try to read the entries from the object
            Type keyType = parameterizedType.getActualTypeArguments()[0];
            Type valueType = parameterizedType.getActualTypeArguments()[1];
            if (json.getCurrentToken() != JsonToken.START_OBJECT) {
              throw new IOException("Expected start of object for element \"" + name + "\". Expected Java Type was Map<" + keyType + ", " + valueType
                      + "> but instead found " + json.getCurrentToken() + " at " + json.getCurrentLocation());
            }

            for (;;) {
              if (json.nextToken() == JsonToken.END_OBJECT) {
                break;
              }
              if (json.getCurrentToken() != JsonToken.FIELD_NAME) {
                throw new IOException("Expected attribute name in element " + name + " but got " + json.getCurrentToken().name() + " at " + json.getCurrentLocation());
              }
              Object key = null;
              String keyString = json.getText();
              // A non-String key class must declare a static fromString(String) itself; an
              // inherited one is not found by getDeclaredMethod.
              if (keyType == String.class) {
                key = keyString;
              }
              else if (keyType instanceof Class) {
                try {
                  key = ((Class)keyType).getDeclaredMethod("fromString", String.class).invoke(null, keyString); 
                }
                catch (Exception exn) {
                  throw new IOException("Could not deserialize JSON attribute into map key of type " + keyType);
                }
              }
              else {
                throw new IOException("Could not deserialize JSON attribute into map key of type " + keyType);
              }
              json.nextToken(); // skip attribute name
              Object value = readValue(json, name + "." + keyString, valueType);
              result.put(key, value);
            }
            return result;
          }
        }
      }
    }
    else if (expectedType instanceof GenericArrayType) {
      GenericArrayType genericArrayType = (GenericArrayType)expectedType;
      // for arrays, try to read elements as a list and then convert to an array of the right type
      Collection<Object> elements = new ArrayList<Object>();
      Type valueType = genericArrayType.getGenericComponentType();

      if (valueType.equals(byte.class)) {
        // binary decoding with Base64
        return json.getBinaryValue();
      }
      else {
        if (json.getCurrentToken() != JsonToken.START_ARRAY) {
          throw new IOException("Expected start of list for element \"" + name + "\". Expected Java Type was " + valueType + "[] but instead found "
              + json.getCurrentToken() + " at " + json.getCurrentLocation());
        }
        int n = 0;
        for (;;) {
          JsonToken nextToken = json.nextToken();
          if (nextToken == JsonToken.END_ARRAY) {
            break;
          }
          Object element = readValue(json, name + "[" + n + "]", valueType);
          elements.add(element);
          ++n;
        }
        // the array is made from the component type's raw class, e.g. List for List<String>
        return elements.toArray((Object[])Array.newInstance(TypeFactory.rawClass(valueType), elements.size()));
      }
    }
    throw new IOException("Unsupported parameter type: " + expectedType);
  }
}
