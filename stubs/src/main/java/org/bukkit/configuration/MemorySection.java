// Stand-in for the Bukkit 1.8.8 API: only what the plugin calls.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** A section kept in memory: a map of names to plain values or child sections. */
public class MemorySection implements ConfigurationSection {
    private final Map<String, Object> map = new LinkedHashMap<>();
    private final String path;

    /** The root section, whose path is "". */
    protected MemorySection() {
        this.path = "";
    }

    protected MemorySection(MemorySection parent, String name) {
        this.path = parent.path.isEmpty() ? name : parent.path + "." + name;
    }

    @Override
    public Set<String> getKeys(boolean deep) {
        return new LinkedHashSet<>(getValues(deep).keySet());
    }

    @Override
    public Map<String, Object> getValues(boolean deep) {
        Map<String, Object> result = new LinkedHashMap<>();
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            result.put(entry.getKey(), entry.getValue());
            if (deep && entry.getValue() instanceof ConfigurationSection) {
                for (Map.Entry<String, Object> sub : ((ConfigurationSection) entry.getValue()).getValues(true).entrySet()) {
                    result.put(entry.getKey() + "." + sub.getKey(), sub.getValue());
                }
            }
        }
        return result;
    }

    @Override
    public boolean contains(String path) {
        return get(path) != null;
    }

    @Override
    public String getCurrentPath() {
        return path;
    }

    @Override
    public Object get(String path) {
        return get(path, null);
    }

    @Override
    public Object get(String path, Object def) {
        if (path.isEmpty()) {
            return this;
        }
        int dot = path.lastIndexOf('.');
        MemorySection section = dot < 0 ? this : walk(path.substring(0, dot), false);
        Object value = section == null ? null : section.map.get(path.substring(dot + 1));
        return value == null ? def : value;
    }

    @Override
    public void set(String path, Object value) {
        int dot = path.lastIndexOf('.');
        // A null value under a missing parent creates nothing here; Bukkit's set creates the
        // missing parent sections even when removing.
        MemorySection section = dot < 0 ? this : walk(path.substring(0, dot), value != null);
        if (section == null) {
            return;
        }
        String key = path.substring(dot + 1);
        if (value == null) {
            section.map.remove(key);
        } else if (value instanceof ConfigurationSection) {
            MemorySection child = section.newChild(key);
            for (Map.Entry<String, Object> entry : ((ConfigurationSection) value).getValues(false).entrySet()) {
                child.set(entry.getKey(), entry.getValue());
            }
        } else if (value instanceof Map) {
            MemorySection child = section.newChild(key);
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                child.set(String.valueOf(entry.getKey()), entry.getValue());
            }
        } else {
            section.map.put(key, value);
        }
    }

    @Override
    public ConfigurationSection createSection(String path) {
        int dot = path.lastIndexOf('.');
        MemorySection section = dot < 0 ? this : walk(path.substring(0, dot), true);
        return section.newChild(path.substring(dot + 1));
    }

    /** The section at path; when create is set, missing or non-section steps become sections. */
    private MemorySection walk(String path, boolean create) {
        MemorySection section = this;
        for (String name : path.split("\\.", -1)) {
            Object next = section.map.get(name);
            if (next instanceof MemorySection) {
                section = (MemorySection) next;
            } else if (create) {
                section = section.newChild(name);
            } else {
                return null;
            }
        }
        return section;
    }

    private MemorySection newChild(String name) {
        MemorySection child = new MemorySection(this, name);
        map.put(name, child);
        return child;
    }

    @Override
    public String getString(String path) {
        return getString(path, null);
    }

    @Override
    public String getString(String path, String def) {
        Object value = get(path);
        // A section found at path gives def here; Bukkit's getString returns that section's
        // toString instead.
        return value == null || value instanceof ConfigurationSection ? def : value.toString();
    }

    @Override
    public int getInt(String path) {
        return getInt(path, 0);
    }

    @Override
    public int getInt(String path, int def) {
        Object value = get(path);
        return value instanceof Number ? ((Number) value).intValue() : def;
    }

    @Override
    public boolean isInt(String path) {
        return get(path) instanceof Integer;
    }

    @Override
    public boolean getBoolean(String path, boolean def) {
        Object value = get(path);
        return value instanceof Boolean ? (Boolean) value : def;
    }

    @Override
    public double getDouble(String path, double def) {
        Object value = get(path);
        return value instanceof Number ? ((Number) value).doubleValue() : def;
    }

    @Override
    public long getLong(String path, long def) {
        Object value = get(path);
        return value instanceof Number ? ((Number) value).longValue() : def;
    }

    @Override
    public List<?> getList(String path) {
        Object value = get(path);
        return value instanceof List ? (List<?>) value : null;
    }

    @Override
    public List<String> getStringList(String path) {
        List<String> result = new ArrayList<>();
        List<?> list = getList(path);
        if (list != null) {
            for (Object item : list) {
                if (item instanceof String || item instanceof Number || item instanceof Boolean || item instanceof Character) {
                    result.add(item.toString());
                }
            }
        }
        return result;
    }

    @Override
    public ConfigurationSection getConfigurationSection(String path) {
        Object value = get(path);
        return value instanceof ConfigurationSection ? (ConfigurationSection) value : null;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[path='" + path + "', " + map + "]";
    }
}
