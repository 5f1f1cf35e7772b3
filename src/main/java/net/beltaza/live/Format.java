package net.beltaza.live;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.logging.Logger;

import org.bukkit.configuration.ConfigurationSection;

/**
 * One set of announcement instructions. Every read asks the own section
 * first and falls back to the shared one - so an entry only needs to state
 * what it changes, anything it leaves out is inherited.
 */
record Format(boolean chatOn, List<String> lines, String hover,
              boolean actionBarOn, String actionBar,
              boolean titleOn, String title, String subtitle,
              int fadeIn, int stay, int fadeOut,
              String sound, float volume, float pitch) {

    /** {@code own} may be null; {@code source} names the entry in warnings. */
    static Format load(ConfigurationSection own, ConfigurationSection shared, String source, Logger logger) {
        // Each path is resolved on its own, so an entry can override chat.lines and still inherit
        // the sound settings from the shared section.
        Lookup lookup = new Lookup(own, shared);
        return new Format(
                lookup.bool("chat.enabled", true),
                lookup.list("chat.lines"),
                lookup.string("chat.hover", ""),
                lookup.bool("action-bar.enabled", false),
                lookup.string("action-bar.text", ""),
                lookup.bool("title.enabled", false),
                lookup.string("title.title", ""),
                lookup.string("title.subtitle", ""),
                clampTicks(lookup.integer("title.fade-in", 10)),
                clampTicks(lookup.integer("title.stay", 60)),
                clampTicks(lookup.integer("title.fade-out", 15)),
                soundKey(lookup.string("sound.sound", ""), source + ".sound", logger),
                (float) lookup.number("sound.volume", 1.0),
                (float) lookup.number("sound.pitch", 1.0)
        );
    }

    /** Keeps a tick count between 0 and 400. */
    private static int clampTicks(int ticks) {
        // For example, -5 becomes 0, 1000 becomes 400 and 60 stays 60.
        return Math.max(0, Math.min(400, ticks));
    }

    /**
     * A lowercased, namespaced or dotted sound key; anything else is
     * reported and turns into "" (no sound).
     */
    private static String soundKey(String raw, String where, Logger logger) {
        String key = raw == null ? "" : raw.trim().toLowerCase(Locale.ROOT);
        if (key.isEmpty()) {
            return "";
        }
        // "entity.player.levelup" and "minecraft:block.note_block.pling" pass. "pling" fails
        // because it has neither a dot nor a colon, and "ns:" fails because the part after the
        // colon must not be empty.
        if (key.matches("[a-z0-9._-]+(:[a-z0-9._/-]+)?") && (key.indexOf('.') >= 0 || key.indexOf(':') >= 0)) {
            return key;
        }
        // The warning quotes the input as typed, before trimming and lowercasing.
        logger.warning(where + ": '" + raw
                + "' is not a sound key like 'minecraft:block.note_block.pling' - this sound stays silent.");
        return "";
    }

    /** Reads settings by path, preferring the own section over the shared one. */
    private record Lookup(ConfigurationSection own, ConfigurationSection shared) {

        private ConfigurationSection pick(String path) {
            // A key present in own wins even if its value has the wrong type. The getter then
            // returns the default, not the shared value.
            return own != null && own.contains(path) ? own : shared;
        }

        boolean bool(String path, boolean def) {
            ConfigurationSection s = pick(path);
            return s == null ? def : s.getBoolean(path, def);
        }

        String string(String path, String def) {
            ConfigurationSection s = pick(path);
            String value = s == null ? def : s.getString(path, def);
            return value == null ? def : value;
        }

        int integer(String path, int def) {
            ConfigurationSection s = pick(path);
            return s == null ? def : s.getInt(path, def);
        }

        double number(String path, double def) {
            ConfigurationSection s = pick(path);
            return s == null ? def : s.getDouble(path, def);
        }

        /** Accepts a real list and, forgiving, a single string. */
        List<String> list(String path) {
            ConfigurationSection s = pick(path);
            List<String> result = new ArrayList<>();
            if (s == null) {
                return result;
            }
            // Null list entries become "" so blank lines keep their place. A single non-empty
            // string becomes a one-line list, and an empty one gives no lines.
            if (s.isList(path)) {
                for (String entry : s.getStringList(path)) {
                    result.add(entry == null ? "" : entry);
                }
            } else {
                String single = s.getString(path, "");
                if (single != null && !single.isEmpty()) {
                    result.add(single);
                }
            }
            // The result is immutable. Every entry is non-null, which List.copyOf requires.
            return List.copyOf(result);
        }
    }
}
