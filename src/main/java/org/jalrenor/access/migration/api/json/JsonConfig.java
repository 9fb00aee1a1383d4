/*
 * Holds a config parsed from JSON as nested maps and edits it through dot-separated or list field
 * paths. Construction parses the content and immediately runs the migration runner on itself, so
 * converters work on the parsed map and updateVersion writes the version string under the
 * subclass's top-level version field. get walks nested maps, set creates missing intermediate
 * maps, and remove deletes a leaf. save does nothing here, so changes stay in memory until
 * toJsonString serializes them with nulls kept.
 */
package org.jalrenor.access.migration.api.json;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jalrenor.access.migration.ConfigMigrationRunner;
import org.jalrenor.access.migration.api.MigratableConfig;
import org.jalrenor.access.migration.api.MigratableConfigVersion;
import org.jalrenor.common.JsonUtils;

/**
 * JSON representation of a {@link MigratableConfig}
 */
public abstract class JsonConfig implements MigratableConfig {

    protected Map data;

    public JsonConfig(@Nonnull String jsonContent) {
        init(jsonContent);
    }

    protected void init(String jsonContent) {
        // The map must be filled before migration runs, because converters read and write it.
        data = JsonUtils.getInstance().readValue(jsonContent, Map.class);
        new ConfigMigrationRunner().migrateIfNeeded(this);
    }

    @Nonnull
    protected abstract String getVersionFieldName();

    @Override
    public void save() {
    }

    public String toJsonString() {
        return JsonUtils.getInstanceSerializingNulls().valueToString(data);
    }

    @Override
    public void updateVersion(@Nonnull MigratableConfigVersion newVersion) {
        set(Collections.singletonList(getVersionFieldName()), newVersion.getVersionString());
    }

    public void set(@Nonnull String fieldPath, Object value) {
        String[] path = fieldPath.split("\\.");
        set(Arrays.asList(path), value);
    }

    public void set(@Nonnull List<String> path, Object value) {
        Map parent = getOrCreateParent(path);
        parent.put(path.get(path.size() - 1), value);
    }

    public boolean remove(String path) {
        return remove(Arrays.asList(path.split("\\.")));
    }

    public boolean remove(@Nonnull List<String> path) {
        Map parent = getParent(path);
        String field = path.get(path.size() - 1);
        // Returns false, without error, when either the parent map or the field is missing.
        if (parent != null && parent.containsKey(field)) {
            parent.remove(field);
            return true;
        } else {
            return false;
        }
    }

    private Map getOrCreateParent(@Nonnull List<String> path) {
        Map parent = getParent(path);
        if (parent != null) {
            return parent;
        }
        // Example: set("a.b.c", 1) on an empty map finds no a.b, recurses to create a under the
        // root and then b under a, and finally puts c, giving {a:{b:{c:1}}}.
        Map grandparent = getOrCreateParent(path.subList(0, path.size() - 1));
        parent = new LinkedHashMap();
        grandparent.put(path.get(path.size() - 2), parent);
        return parent;
    }

    private Map getParent(@Nonnull List<String> path) {
        List<String> parentPath = path.subList(0, path.size() - 1);
        Object parentObj = get(parentPath);
        // A non-map value on the parent path cannot hold a child, so it is rejected instead of
        // being overwritten.
        if (parentObj != null && !(parentObj instanceof Map)) {
            throw newIllegalPathException(String.join(".", parentPath), parentObj);
        }
        return (Map) parentObj;
    }

    @Nullable
    @SuppressWarnings("unchecked")
    public Object get(@Nonnull String path) {
        return get(Arrays.asList(path.split("\\.")));
    }

    @Nullable
    @SuppressWarnings("unchecked")
    public Object get(@Nonnull List<String> path) {
        Object current = data;
        // A missing field makes current null, which ends the loop and returns null; an empty path
        // returns the whole map.
        for (int i = 0; i < path.size() && current != null; i++) {
            if (!(current instanceof Map)) {
                String subFieldPath = String.join(".", path.subList(0, i));
                // Example: get("a.b") on {a:5} reaches 5 when i is 1 and reports the path "a".
                throw newIllegalPathException(subFieldPath, current);
            }
            String field = path.get(i);
            current = ((Map) current).get(field);
        }
        return current;
    }

    protected IllegalArgumentException newIllegalPathException(@Nonnull String path, Object value) {
        return new IllegalArgumentException("Field path '" + path + "' contains a value: " +
                value + ", only JSON objects (Map) are expected.");
    }
}
