/*
 * Keeps each named set in memory after its first read from <name>.yml. It hands out and takes in
 * copies of the field maps, and it records which sets changed, so flush() rewrites only those
 * files, each in full. Every public method is synchronized on the instance, and the private set()
 * and read() are reached only from inside them.
 */
package net.beltaza.live.lib.storage;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * One file {@code <folder>/<name>.yml} for each set, one section for each key. A file is read on
 * first use and kept in memory; flush writes the files that changed.
 */
public final class YamlStorage implements Storage {

    private final File folder;
    private final Map<String, Map<String, Map<String, String>>> sets = new HashMap<>();
    /**
     * Names of the sets changed since their last successful save, kept in the order they first
     * changed.
     */
    private final Set<String> changed = new LinkedHashSet<>();

    public YamlStorage(File folder) {
        this.folder = folder;
    }

    @Override
    public synchronized Map<String, Map<String, String>> readAll(String name) {
        // Each field map is copied, so a caller cannot change the cached data.
        Map<String, Map<String, String>> copy = new LinkedHashMap<>();
        set(name).forEach((key, fields) -> copy.put(key, new LinkedHashMap<>(fields)));
        return copy;
    }

    @Override
    public synchronized void write(String name, String key, Map<String, String> fields) {
        set(name).put(key, new LinkedHashMap<>(fields));
        changed.add(name);
    }

    @Override
    public synchronized void delete(String name, String key) {
        // Removing an absent key marks nothing, so it causes no write.
        if (set(name).remove(key) != null) {
            changed.add(name);
        }
    }

    @Override
    public synchronized void flush() {
        for (Iterator<String> names = changed.iterator(); names.hasNext(); ) {
            String name = names.next();
            YamlConfiguration yaml = new YamlConfiguration();
            // The file is rebuilt from memory as key.field paths and not merged with the old file,
            // so deleted entries disappear from it.
            sets.get(name).forEach((key, fields) ->
                    fields.forEach((field, value) -> yaml.set(key + "." + field, value)));
            try {
                folder.mkdirs();
                yaml.save(new File(folder, name + ".yml"));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            // A name is removed only after its save succeeds. If a save fails, the
            // UncheckedIOException leaves this name and the later ones in changed, and the next
            // flush tries them again.
            names.remove();
        }
    }

    @Override
    public synchronized void close() {
        flush();
        // Once the cache is cleared, a later call reads the files from disk again.
        sets.clear();
    }

    private Map<String, Map<String, String>> set(String name) {
        // If read() throws, computeIfAbsent stores nothing, so the next call tries the file again.
        return sets.computeIfAbsent(name, this::read);
    }

    private Map<String, Map<String, String>> read(String name) {
        Map<String, Map<String, String>> entries = new LinkedHashMap<>();
        File file = new File(folder, name + ".yml");
        if (!file.exists()) {
            return entries;
        }
        YamlConfiguration yaml = new YamlConfiguration();
        try {
            yaml.load(file);
        } catch (Exception e) {
            throw new IllegalStateException("Cannot read " + file + ": " + e, e);
        }
        for (String key : yaml.getKeys(false)) {
            ConfigurationSection section = yaml.getConfigurationSection(key);
            // Top-level values that are not sections are skipped rather than read as entries.
            if (section == null) {
                continue;
            }
            Map<String, String> fields = new LinkedHashMap<>();
            for (String field : section.getKeys(false)) {
                fields.put(field, section.getString(field, ""));
            }
            entries.put(key, fields);
        }
        return entries;
    }
}
