/*
 * Typed configuration reader over a key set supplied by subclasses. Each getter resolves a key in
 * a fixed order. It tries a JVM system property named by the prefix plus the key, then the held
 * properties, then the key's default, and converts the text with the getter's parser. Subclasses
 * can supply their own store by overriding createProperties, which the constructor calls. They can
 * also hook beforeGetValue, which runs before each lookup.
 */
package org.jalrenor.access.common;

import jakarta.annotation.Nonnull;

import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.function.Function;
import java.util.stream.Collectors;

public abstract class ConfigBase<T extends ConfigBase.ConfigKey> {
    private final String sysPropPrefix;
    protected ConfigProperties props;

    public ConfigBase(String sysPropPrefix) {
        this.sysPropPrefix = Objects.requireNonNull(sysPropPrefix, "sysPropPrefix must not be null");
        // createProperties is overridable and runs here before subclass fields are assigned, so an
        // override sees them unset.
        props = createProperties();
    }

    /**
     * Use this method when more specific properties need to be created.
     */
    protected ConfigProperties createProperties() {
        return new BasicConfigProperties(new Properties());
    }

    protected void setProperties(Properties newProperties) {
        ConfigProperties properties = createProperties();
        Map<String, String> map = newProperties.entrySet().stream()
            .collect(Collectors.toMap(
                e -> String.valueOf(e.getKey()),
                e -> e.getValue() == null ? null : String.valueOf(e.getValue()))
            );
        properties.putAll(map);

        // The new store replaces the old one whole, so values written earlier through setValue are
        // dropped.
        this.props = properties;
    }

    private <V> V getValue(T key, Function<String, V> valueOf) {
        beforeGetValue(key);
        V value = getNonDefaultValue(key, valueOf);
        if (value != null) {
            return value;
        }
        // Unchecked cast: the default must already have the getter's type, such as an Integer for
        // getInt, or a ClassCastException follows at the caller.
        return (V) key.getDefaultValue();
    }

    private <V> V getNonDefaultValue(T key, Function<String, V> valueOf) {
        String sysProp = sysPropPrefix + key.getKey();
        ConfigProperties properties = props;
        // Example: with prefix "app." and key "port", -Dapp.port=9000 wins over a stored port
        // value.
        if (System.getProperties().containsKey(sysProp)) {
            return valueOf.apply(System.getProperty(sysProp));
        } else if (properties.hasProperty(key.getKey())) {
            return valueOf.apply(properties.getProperty(key.getKey()));
        }
        return null;
    }

    protected void beforeGetValue(T key) {
    }

    public void setValue(@Nonnull T key, @Nonnull Object value) {
        String propertyKey = Objects.requireNonNull(key, "key is required").getKey();
        String propertyValue = Objects.requireNonNull(value, "value is required").toString();
        props.setProperty(propertyKey, propertyValue);
    }

    boolean hasValue(String key) {
        return props.hasProperty(key) || System.getProperties().containsKey(sysPropPrefix + key);
    }

    public String get(T key) {
        return getString(key);
    }

    public String getString(T key) {
        return getValue(key, Function.identity());
    }

    public int getInt(T key) {
        // A present but non-numeric value throws NumberFormatException instead of falling back to
        // the default.
        return getValue(key, Integer::valueOf);
    }

    public long getLong(T key) {
        return getValue(key, Long::valueOf);
    }

    public boolean getBoolean(T key) {
        // Boolean.valueOf never throws: any text other than "true", ignoring case, reads as false.
        return getValue(key, Boolean::valueOf);
    }

    public double getDouble(T key) {
        return getValue(key, Double::valueOf);
    }

    public float getFloat(T key) {
        return getValue(key, Float::valueOf);
    }

    protected ConfigProperties getProps() {
        return props;
    }

    public interface ConfigKey {
        @Nonnull
        String getKey();

        @Nonnull
        Object getDefaultValue();
    }
}
