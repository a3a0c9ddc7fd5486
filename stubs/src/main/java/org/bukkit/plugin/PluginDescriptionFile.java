// Stand-in for Bukkit's PluginDescriptionFile: what plugin.yml says.
package org.bukkit.plugin;

import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

public class PluginDescriptionFile {
    private final Map<String, Object> yaml;

    @SuppressWarnings("unchecked")
    public PluginDescriptionFile(InputStream in) {
        Object data = new Yaml().load(in);
        this.yaml = data instanceof Map ? (Map<String, Object>) data : new LinkedHashMap<>();
    }

    /**
     * Missing keys give the text null; Bukkit rejects plugin.yml without name, version or main.
     */
    public String getName() { return String.valueOf(yaml.get("name")); }
    public String getVersion() { return String.valueOf(yaml.get("version")); }
    public String getMain() { return String.valueOf(yaml.get("main")); }

    @SuppressWarnings("unchecked")
    public Map<String, Object> section(String key) {
        Object v = yaml.get(key);
        return v instanceof Map ? (Map<String, Object>) v : Map.of();
    }
}
