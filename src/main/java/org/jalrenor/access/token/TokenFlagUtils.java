/*
 * Converts between TokenFlag values and small JSON extension strings in which a flag is a field
 * whose value reads as boolean true. fromExtension reports the first non-NONE flag set in the
 * string. toExtension writes a flag's JSON, or adds the flag to existing JSON while keeping its
 * other fields.
 */
package org.jalrenor.access.token;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.base.Strings;

import io.vavr.control.Try;

import java.util.Arrays;
import java.util.Map;
import java.util.Objects;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.jalrenor.common.JsonParsingException;
import org.jalrenor.common.JsonUtils;

import static org.jalrenor.access.token.TokenFlag.NONE;
import static org.jalrenor.access.token.TokenFlag.REVOCABLE;

@Slf4j
public class TokenFlagUtils {
    private TokenFlagUtils() {
    }

    private static final JsonUtils jsonUtils = JsonUtils.getInstance();

    public static final String REVOCABLE_EXTENSION_JSON = "{\"revocable\":\"true\"}";
    private static final String NONE_EXTENSION_JSON = "{}";

    public static TokenFlag fromExtension(String tknExtension) {
        if (StringUtils.isEmpty(tknExtension)) {
            return NONE;
        }

        // When several flags are set, the order of TokenFlag.values() decides which one is
        // returned; text that is not valid JSON yields NONE.
        return Arrays.stream(TokenFlag.values())
                .filter(type -> !type.equals(NONE) && getFlagValue(tknExtension, type))
                .findFirst()
                .orElse(NONE);
    }

    private static boolean getFlagValue(String tknExtension, TokenFlag tokenFlag) {
        // Any failure, including JSON that is not an object (a null node here), gives false;
        // Jackson's asBoolean treats the string "true" as true, so {"revocable":"true"} counts as
        // set.
        return Try.of(() -> extensionFieldAsJsonNode(tknExtension).get(tokenFlag.getValue()))
                .filter(Objects::nonNull)
                .map(JsonNode::asBoolean)
                .getOrElse(false);
    }

    private static ObjectNode extensionFieldAsJsonNode(String tknExtension) {
        // Non-object JSON such as an array fails the cast and yields null, which the caller's Try
        // turns into false.
        return Try.of(() -> (ObjectNode) jsonUtils.readTree(tknExtension))
                .getOrElse((ObjectNode) null);
    }

    public static String toExtension(TokenFlag tokenFlag) {
        // Only REVOCABLE has a JSON form; every other flag, NONE included, maps to "{}".
        if (tokenFlag == REVOCABLE) {
            return REVOCABLE_EXTENSION_JSON;
        }

        return NONE_EXTENSION_JSON;
    }

    public static String toExtension(String origExtension, TokenFlag tokenFlag) throws JsonParsingException {
        if (Strings.isNullOrEmpty(origExtension)) {
            return toExtension(tokenFlag);
        }
        if (getFlagValue(origExtension, tokenFlag)) {
            // tokenFlag is already set in origExtension
            return origExtension;
        }

        // Invalid JSON here throws JsonParsingException to the caller.
        Map<String, String> extensionData = jsonUtils.readValue(origExtension, Map.class);
        // An input of "{}" gets the same output as having no extension at all.
        if (extensionData.isEmpty()) {
            return toExtension(tokenFlag);
        }

        // Add tokenFlag to the map
        extensionData.put(tokenFlag.getValue(), "true");
        return jsonUtils.writeValueAsString(extensionData);
    }
}
