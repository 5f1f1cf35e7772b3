package net.beltaza.live.lib.config;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * One YAML file in the plug-in folder, with its bundled original in the jar under the same name.
 */
public final class ConfigFile {

    private final JavaPlugin plugin;
    private final String path;
    private final YamlConfiguration yaml = new YamlConfiguration();

    public ConfigFile(JavaPlugin plugin, String path) {
        this.plugin = plugin;
        this.path = path;
    }

    /**
     * Copies the bundled file into the plug-in folder when it is not there yet, and reads it. With
     * addMissing, a key that the bundled file has and the file lacks is taken from the bundled one,
     * except inside the named top-level sections: those count as the admin's whole list, so an
     * entry removed there stays removed. Nothing is written back.
     */
    public ConfigFile load(boolean addMissing, String... sections) {
        File file = new File(plugin.getDataFolder(), path);
        YamlConfiguration bundled = new YamlConfiguration();
        try (InputStream in = plugin.getResource(path)) {
            byte[] original = in.readAllBytes();
            if (!file.exists()) {
                file.getParentFile().mkdirs();
                Files.write(file.toPath(), original);
            }
            bundled.loadFromString(new String(original, StandardCharsets.UTF_8));
            yaml.load(file);
        } catch (Exception e) {
            // A broken file is reported; the bundled values below stand in for it.
            plugin.getLogger().severe("Cannot read plugins/" + plugin.getName() + "/" + path + ": " + e);
        }
        if (addMissing) {
            List<String> kept = List.of(sections);
            for (String key : bundled.getKeys(true)) {
                String top = key.split("\\.", 2)[0];
                if (kept.contains(top) && yaml.contains(top)
                        || bundled.getConfigurationSection(key) != null || yaml.contains(key)) {
                    continue;
                }
                yaml.set(key, bundled.get(key));
            }
        }
        return this;
    }

    public YamlConfiguration yaml() {
        return yaml;
    }

    /** The file's path inside the plug-in folder. */
    public String realPath() {
        return path;
    }
}
