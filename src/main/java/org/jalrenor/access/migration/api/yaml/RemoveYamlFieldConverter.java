/*
 * Migration step that removes one field from a Yaml config, addressed by a path of nested keys.
 */
package org.jalrenor.access.migration.api.yaml;

import jakarta.annotation.Nonnull;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;

public class RemoveYamlFieldConverter implements YamlConfigConverter {
    private final List<String> path;

    public RemoveYamlFieldConverter(@Nonnull String path) {
        // The dotted form is split on literal dots, so "server.tls.port" becomes the path [server,
        // tls, port].
        this(Arrays.asList(Objects.requireNonNull(path, "path is required").split("\\.")));
    }

    public RemoveYamlFieldConverter(@Nonnull List<String> path) {
        Objects.requireNonNull(path, "path is required");
        if (path.isEmpty()) {
            throw new IllegalArgumentException("path cannot be empty");
        }
        this.path = path;
    }

    @Override
    public void convert(YamlConfig config) {
        config.remove(path);
    }
}
