/*
 * Binds converters to EditablePropertiesConfig, so a properties migration step can edit entries
 * directly.
 */
package org.jalrenor.access.migration.api.properties;

import org.jalrenor.access.migration.api.MigratableConfigConverter;

public interface PropertiesConverter extends MigratableConfigConverter<EditablePropertiesConfig> {}
