// Stand-in for the maker's org.jalrenor.common.YamlUtils: YAML reading and writing handed on to jackson-dataformat-yaml.
package org.jalrenor.common;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.dataformat.yaml.YAMLMapper;

/**
 * Text that cannot be read throws {@link JsonParsingException}; a value that cannot be written
 * throws IllegalArgumentException.
 */
public final class YamlUtils {
    private static final YamlUtils INSTANCE = new YamlUtils(new YAMLMapper());

    private final YAMLMapper mapper;

    private YamlUtils(YAMLMapper mapper) {
        this.mapper = mapper;
    }

    public static YamlUtils getInstance() {
        return INSTANCE;
    }

    public <T> T readValue(String yaml, Class<T> type) {
        try {
            return mapper.readValue(yaml, type);
        } catch (JsonProcessingException e) {
            throw new JsonParsingException("Failed to parse YAML as " + type.getSimpleName(), e);
        }
    }

    public String valueToString(Object value) {
        try {
            return mapper.writeValueAsString(value);
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException("Failed to write value as YAML", e);
        }
    }
}
