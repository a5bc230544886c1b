package json;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.datatype.guava.GuavaModule;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.io.OutputStream;
import java.util.Collection;
import java.util.Map;

/**
 * The JSON mapper of the program: a Jackson {@link ObjectMapper} that reads and writes Guava
 * collections, ignores unknown properties and never closes the streams it writes to.
 */
public class JsonMapper {

    public final ObjectMapper mapper = new ObjectMapper();

    public JsonMapper() {
        init();
    }

    /** Returns this mapper, configured. */
    public JsonMapper build() {
        return this;
    }

    public void init() {
        mapper.registerModule(new GuavaModule());
        // JSON with properties the target class lacks still reads; the extra ones are skipped.
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        // Objects without properties are written as {} instead of failing.
        mapper.configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);
        // Leaves the caller's stream open after writeJson.
        mapper.configure(JsonGenerator.Feature.AUTO_CLOSE_TARGET, false);
    }

    public String toJson(Object value) {
        try {
            return mapper.writeValueAsString(value);
        } catch (IOException e) {
            // Jackson's JsonProcessingException is an IOException, so malformed input also ends up
            // as UncheckedIOException.
            throw new UncheckedIOException(e);
        }
    }

    public String serialize(Object value) {
        return toJson(value);
    }

    /** A JavaScript literal for a string, boolean or number. */
    public String quote(Object value) {
        // A JSON string, boolean or number is also a valid JavaScript literal, e.g. the string
        // it's gives "it's" with the quotes.
        return toJson(value);
    }

    /** Any JSON value as Maps, Lists, Strings, numbers, booleans or null. */
    public Object fromJson(String json) {
        try {
            // Objects come back as LinkedHashMap and arrays as ArrayList.
            return mapper.readValue(json, Object.class);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public <T> T fromJson(String json, Class<T> type) {
        try {
            return mapper.readValue(json, type);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @SuppressWarnings("rawtypes")
    public <C extends Collection, E> C fromJson(String json, Class<C> collectionType, Class<E> elementType) {
        try {
            // Example: fromJson("[1,2]", List.class, Long.class) gives a list of Long 1 and 2.
            return mapper.readValue(json, mapper.getTypeFactory().constructCollectionType(collectionType, elementType));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public Object parse(String json) {
        return fromJson(json);
    }

    public <T> T convert(Object value, Class<T> type) {
        return mapper.convertValue(value, type);
    }

    /** A deep copy of the value, of the same class. */
    public Object copy(Object value) {
        // Null gives null.
        return value == null ? null : convert(value, value.getClass());
    }

    @SuppressWarnings("unchecked")
    public <T> T deepCopy(T value) {
        return (T) copy(value);
    }

    @SuppressWarnings("rawtypes")
    public Map toMap(Object value) {
        // A bean becomes a Map of its JSON properties.
        return convert(value, Map.class);
    }

    public <T> T deserialize(byte[] json, Class<T> type) {
        try {
            return mapper.readValue(json, type);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public <T> T deserialize(InputStream json, Class<T> type) {
        try {
            // Jackson's default AUTO_CLOSE_SOURCE closes the input stream after reading.
            return mapper.readValue(json, type);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @SuppressWarnings("rawtypes")
    public <T> T deserialize(Map map, Class<T> type) {
        return convert(map, type);
    }

    /** Writes the value to the stream and leaves the stream open. */
    public void writeJson(Object value, OutputStream out) {
        try {
            mapper.writeValue(out, value);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
