// Stand-in for the maker's org.jalrenor.common.cache.models.CacheRecord: a key with its cached value, if any.
package org.jalrenor.common.cache.models;

import java.util.Optional;

import lombok.EqualsAndHashCode;
import lombok.ToString;

@EqualsAndHashCode
@ToString
public final class CacheRecord<K, V> {
    private final K key;
    private final V value;

    public CacheRecord(K key, V value) {
        this.key = key;
        this.value = value;
    }

    public K key() {
        return key;
    }

    /**
     * Empty when the key has no value.
     */
    public Optional<V> value() {
        return Optional.ofNullable(value);
    }
}
