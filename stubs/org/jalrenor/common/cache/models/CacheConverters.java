// Stand-in for the maker's org.jalrenor.common.cache.models.CacheConverters: how a cache turns keys and values into strings and back.
package org.jalrenor.common.cache.models;

import java.util.function.Function;

import lombok.Builder;
import lombok.Getter;

/**
 * The key converter may take any supertype of K, e.g. a Function&lt;Object, String&gt; built from
 * Object::toString.
 */
@Getter
@Builder
public class CacheConverters<K, V> {
    private final Function<? super K, String> keyToStringConverter;
    private final Function<? super V, String> valueToStringConverter;
    private final Function<String, ? extends V> stringToValueConverter;
}
