/*
 * File-backed variant of the configuration reader. Its property store is tied to a file, which is
 * created with default values when missing. Each setValue or setProperties call writes the whole
 * store back to the file under a lock. Subclasses supply the concrete store through
 * createFileConfigProperties. To let a missing file be created, they must also return a non-null
 * list of default keys.
 */
package org.jalrenor.access.common;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Objects;
import java.util.Properties;

import org.apache.commons.io.FileUtils;

public abstract class FileConfigBase<T extends ConfigBase.ConfigKey> extends ConfigBase<T> {
    private final File configFile;
    private final Object propsWriteLock = new Object();

    protected FileConfigBase(@Nonnull File configFile, @Nonnull String sysPropPrefix) {
        super(sysPropPrefix);
        this.configFile = Objects.requireNonNull(configFile, "Config file must not be null");
        // The super constructor already called createProperties while configFile was still null
        // and got null, so the real store is built here.
        props = createProperties();
    }

    @Override
    protected final ConfigProperties createProperties() {
        if (null != configFile) {
            if (!configFile.exists()) {
                return createDefaultConfig(configFile);
            } else {
                return createFileConfigProperties(configFile);
            }
        } else {
            return null;
        }
    }

    protected abstract FileConfigProperties createFileConfigProperties(File configFile);

    @Override
    protected FileConfigProperties getProps() {
        return (FileConfigProperties) super.getProps();
    }

    @Override
    public void setValue(@Nonnull T key, @Nonnull Object value) {
        super.setValue(key, value);
        // The lock covers the save, so two writers through this instance never write the file at
        // once.
        synchronized (propsWriteLock) {
            getProps().save();
        }
    }

    @Override
    protected void setProperties(Properties newProperties) {
        super.setProperties(newProperties);

        synchronized (propsWriteLock) {
            getProps().save();
        }
    }

    private FileConfigProperties createDefaultConfig(File configFile) {
        // With no default keys, a missing file is an error rather than an empty configuration.
        List<ConfigKey> defaultKeys = getDefaultConfigKeys();
        if (defaultKeys != null) {
            try {
                FileUtils.touch(configFile);
                FileConfigProperties properties = createFileConfigProperties(configFile);
                // Defaults are stored as their String.valueOf text, so Integer 8080 becomes
                // "8080".
                defaultKeys.forEach(key -> properties.setProperty(key.getKey(), String.valueOf(key.getDefaultValue())));
                properties.save();
                return properties;
            } catch (IOException e) {
                throw new IllegalStateException("Failed to create default config file: " + configFile.getAbsolutePath(), e);
            }
        } else {
            throw new IllegalStateException("There are no default keys defined and config file does not exist: " + configFile.getAbsolutePath());
        }
    }

    /**
     * Override this method to provide specific default keys.
     */
    @Nullable
    protected List<ConfigKey> getDefaultConfigKeys() {
        return null;
    }

    /**
     * Helper for subclass stores: a file that cannot be read surfaces as IllegalStateException.
     */
    protected static Properties loadProperties(@Nonnull File configFile) {
        try (InputStream input = new FileInputStream(configFile)) {
            Properties properties = new Properties();
            properties.load(input);
            return properties;
        } catch (IOException e) {
            throw new IllegalStateException("Failed to load config from file.", e);
        }
    }
}
