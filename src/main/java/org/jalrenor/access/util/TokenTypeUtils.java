/*
 * Classifies a token by the JSON in its extension string.
 */
package org.jalrenor.access.util;

import com.fasterxml.jackson.databind.JsonNode;

import io.vavr.control.Try;

import org.apache.commons.lang3.StringUtils;
import org.jalrenor.access.token.TokenType;
import org.jalrenor.common.JsonUtils;

public interface TokenTypeUtils {

    /**
     * The result is SESSION only when "sid" holds non-blank text. Unparseable JSON, a missing sid
     * field or a non-text sid all fail the chain and fall back to GENERIC.
     */
    static TokenType resolveTokenType(String extension) {
        return Try.of(() -> JsonUtils.getInstance().readTree(extension))
                .map(jsonNode -> jsonNode.get("sid"))
                .map(JsonNode::textValue)
                .filter(StringUtils::isNotBlank)
                .map(s -> TokenType.SESSION)
                .getOrElse(() -> TokenType.GENERIC);
    }

}
