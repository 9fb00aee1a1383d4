package org.jalrenor.access.migration.api.json;

import jakarta.annotation.Nonnull;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;

/**
 * Removes a JSON field from the {@link JsonConfig}.
 */
public class RemoveJsonFieldConverter implements JsonConfigConverter {

    private final List<String> path;

    /**
     * @param path JSON field path. e.g. "object.subObject.fieldName"
     */
    public RemoveJsonFieldConverter(@Nonnull String path) {
        // e.g. "a.b.c" becomes [a, b, c], and field "c" is removed from the object at a.b.
        this(Arrays.asList(Objects.requireNonNull(path, "path is required").split("\\.")));
    }

    /**
     * @param path JSON field path. e.g. "object.subObject.fieldName"
     */
    public RemoveJsonFieldConverter(@Nonnull List<String> path) {
        Objects.requireNonNull(path, "path is required");
        // An empty path has no field name to remove, so it is rejected here rather than failing
        // later inside remove.
        if (path.isEmpty()) {
            throw new IllegalArgumentException("path cannot be empty");
        }
        this.path = path;
    }

    @Override
    public void convert(JsonConfig config) {
        // A missing field or parent is ignored; the boolean result is discarded.
        config.remove(path);
    }
}
