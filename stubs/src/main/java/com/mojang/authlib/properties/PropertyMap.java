// Stand-in for the authlib game profile that the plugin reaches by reflection.
package com.mojang.authlib.properties;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Properties by name, several under one name. */
public class PropertyMap extends MultiMap<String, Property> {
}

/** Generic as authlib's multimap is, so reflection finds get(Object) and put(Object, Object). */
class MultiMap<K, V> {
    private final Map<K, List<V>> byKey = new LinkedHashMap<>();

    public Collection<V> get(K key) {
        List<V> list = byKey.get(key);
        // A copy, unlike Guava's live view: adding to it changes nothing.
        return list == null ? new ArrayList<V>() : new ArrayList<>(list);
    }

    public boolean put(K key, V value) {
        return byKey.computeIfAbsent(key, k -> new ArrayList<>()).add(value);
    }

    public Collection<V> removeAll(Object key) {
        List<V> removed = byKey.remove(key);
        return removed == null ? new ArrayList<V>() : removed;
    }
}
