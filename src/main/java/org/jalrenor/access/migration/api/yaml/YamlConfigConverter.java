package org.jalrenor.access.migration.api.yaml;

import org.jalrenor.access.migration.api.MigratableConfigConverter;

/**
 * A component that performs migration for any property of a YAML configuration.
 *
 *
 */
public interface YamlConfigConverter extends MigratableConfigConverter<YamlConfig> {
}
