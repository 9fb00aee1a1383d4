/*
 * Property store bound to one file, joining the editable file-backed properties with the
 * ConfigProperties interface.
 */
package org.jalrenor.access.common;

import jakarta.annotation.Nonnull;

import java.io.File;

import org.jalrenor.access.migration.api.properties.EditablePropertiesConfig;

public abstract class FileConfigProperties extends EditablePropertiesConfig implements ConfigProperties {
    public FileConfigProperties(@Nonnull File configFile) {
        super(configFile);
    }
}
