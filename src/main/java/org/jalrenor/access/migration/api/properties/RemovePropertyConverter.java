/*
 * Migration step that deletes one property, by a name fixed at construction, from an editable
 * properties config.
 */
package org.jalrenor.access.migration.api.properties;

import jakarta.annotation.Nonnull;

import java.util.Objects;

public class RemovePropertyConverter implements PropertiesConverter {
    private final String propName;

    public RemovePropertyConverter(@Nonnull String propName) {
        // A null name fails here rather than during migration.
        this.propName = Objects.requireNonNull(propName, "property name is required");
    }

    @Override
    public void convert(EditablePropertiesConfig config) {
        config.removeProperty(propName);
    }
}
