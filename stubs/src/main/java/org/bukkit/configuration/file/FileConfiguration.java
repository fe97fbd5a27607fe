// Stand-in for the Bukkit API: YAML settings read by dotted paths.
package org.bukkit.configuration.file;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class FileConfiguration {

    private final Map<String, Object> values = new LinkedHashMap<>();

    public FileConfiguration(Map<?, ?> map) {
        map.forEach((key, value) -> values.put(String.valueOf(key), value instanceof Map ? new FileConfiguration((Map<?, ?>) value) : value));
    }

    private Object get(String path) {
        String[] keys = path.split("\\.", 2);
        Object value = values.get(keys[0]);
        return keys.length == 1 || value == null ? value : ((FileConfiguration) value).get(keys[1]);
    }

    /**
     * Ignores deep and returns only top-level keys, unlike Bukkit, which includes nested paths
     * when deep is true.
     */
    public Set<String> getKeys(boolean deep) {
        return values.keySet();
    }

    public FileConfiguration getConfigurationSection(String path) {
        return (FileConfiguration) get(path);
    }

    public String getString(String path) {
        Object value = get(path);
        return value == null ? null : String.valueOf(value);
    }

    public double getDouble(String path) {
        return ((Number) get(path)).doubleValue();
    }
}
