// Stand-in for the maker's org.jalrenor.common.JsonUtils: JSON reading and writing handed on to Jackson.
package org.jalrenor.common;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.jdk8.Jdk8Module;

/**
 * Two shared instances, both writing an Optional as its value or null: {@link #getInstance()} leaves out null fields and null map values when
 * writing, {@link #getInstanceSerializingNulls()} writes them as null. Text that cannot be read
 * throws {@link JsonParsingException}; a value that cannot be written throws
 * IllegalArgumentException.
 */
public final class JsonUtils {
    private static final JsonUtils INSTANCE = new JsonUtils(new ObjectMapper().registerModule(new Jdk8Module())
            .setDefaultPropertyInclusion(JsonInclude.Value.construct(JsonInclude.Include.NON_NULL,
                    JsonInclude.Include.NON_NULL)));
    private static final JsonUtils INSTANCE_SERIALIZING_NULLS = new JsonUtils(new ObjectMapper().registerModule(new Jdk8Module()));

    private final ObjectMapper mapper;

    private JsonUtils(ObjectMapper mapper) {
        this.mapper = mapper;
    }

    public static JsonUtils getInstance() {
        return INSTANCE;
    }

    public static JsonUtils getInstanceSerializingNulls() {
        return INSTANCE_SERIALIZING_NULLS;
    }

    public <T> T readValue(String json, Class<T> type) {
        try {
            return mapper.readValue(json, type);
        } catch (JsonProcessingException e) {
            throw new JsonParsingException("Failed to parse JSON as " + type.getSimpleName(), e);
        }
    }

    public JsonNode readTree(String json) {
        try {
            return mapper.readTree(json);
        } catch (JsonProcessingException e) {
            throw new JsonParsingException("Failed to parse JSON", e);
        }
    }

    public String writeValueAsString(Object value) {
        try {
            return mapper.writeValueAsString(value);
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException("Failed to write value as JSON", e);
        }
    }

    /**
     * Same compact JSON as {@link #writeValueAsString(Object)}; the callers use both names.
     */
    public String valueToString(Object value) {
        return writeValueAsString(value);
    }

    /**
     * Converts a value read from JSON (a number or numeric text) to a Long; null gives null.
     */
    public Long asLong(Object value) {
        return mapper.convertValue(value, Long.class);
    }
}
