// Stand-in for the maker's org.jalrenor.common.JsonParsingException: unchecked failure to parse JSON or YAML text.
package org.jalrenor.common;

/**
 * Unchecked, so callers may read JSON without declaring it; the parser's exception is the cause.
 */
public class JsonParsingException extends RuntimeException {
    public JsonParsingException(String message, Throwable cause) {
        super(message, cause);
    }
}
