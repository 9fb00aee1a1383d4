/*
 * Binds converters to JsonConfig; convert returns nothing, so each step edits the config it
 * receives.
 */
package org.jalrenor.access.migration.api.json;

import org.jalrenor.access.migration.api.MigratableConfigConverter;

public interface JsonConfigConverter extends MigratableConfigConverter<JsonConfig> {
}
