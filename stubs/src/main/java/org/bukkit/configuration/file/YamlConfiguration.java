/* Stand-in for the Bukkit/Spigot server API (see README): only the members SKLive calls. */
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

/** A configuration read from and written to YAML through SnakeYAML. */
public class YamlConfiguration extends ConfigurationSection {

    public YamlConfiguration() {
        super(new LinkedHashMap<>());
    }

    public void load(File file) throws IOException {
        loadFromString(Files.readString(file.toPath()));
    }

    /** Throws SnakeYAML's YAMLException on text that is no YAML. */
    public void loadFromString(String text) {
        map = new Yaml().load(text) instanceof Map<?, ?> root ? keyed(root) : new LinkedHashMap<>();
    }

    public void save(File file) throws IOException {
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        Files.writeString(file.toPath(), new Yaml(options).dump(map));
    }

    /** Keys as strings all the way down, so that dotted paths find "200:" as well as "name:". */
    private static Map<String, Object> keyed(Map<?, ?> raw) {
        Map<String, Object> section = new LinkedHashMap<>();
        raw.forEach((key, value) -> section.put(String.valueOf(key),
                value instanceof Map<?, ?> below ? keyed(below) : value));
        return section;
    }
}
