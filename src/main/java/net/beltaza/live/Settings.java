/*
 * Turns the settings.yml section into one immutable snapshot. The constructor reads every value
 * once, with a default for each, builds the platform table from the platforms section and the
 * Discord config from the discord section, and logs a warning for each part it leaves out or sets
 * to zero. Nothing changes after construction, so a reload replaces the whole object, and
 * platform() and time() are the lookups the handlers make on it.
 */
package net.beltaza.live;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.configuration.ConfigurationSection;

/**
 * The snapshot of settings.yml that the handlers read; a reload builds a new one.
 */
final class Settings {

    /** By id, ids in lower case, in file order. */
    final Map<String, Platform> platforms;
    final long cooldownMillis;
    /** 0: streams never run out. */
    final long durationMillis;
    final int linkMaxLength;
    final boolean requirePath;
    final boolean titleEnabled;
    final int titleMaxLength;
    final boolean titleBlockAddresses;
    final boolean logToConsole;
    final boolean endOnQuit;
    final boolean papi;
    final String tag;
    final Webhook.Config discord;

    Settings(ConfigurationSection yaml, Logger log) {
        // The int from the file is widened by 1000L before the multiply, so large second counts
        // cannot overflow int; the default 300 gives 300_000 ms.
        cooldownMillis = yaml.getInt("cooldown-seconds", 300) * 1000L;
        // The default of 240 minutes gives 14_400_000 ms, which time() shows as 4h.
        durationMillis = yaml.getInt("duration-minutes", 240) * 60_000L;
        linkMaxLength = yaml.getInt("link.max-length", 120);
        requirePath = yaml.getBoolean("link.require-path", true);
        titleEnabled = yaml.getBoolean("stream-title.enabled", true);
        titleMaxLength = yaml.getInt("stream-title.max-length", 60);
        titleBlockAddresses = yaml.getBoolean("stream-title.block-addresses", true);
        logToConsole = yaml.getBoolean("log-to-console", true);
        endOnQuit = yaml.getBoolean("end-on-quit", true);
        papi = yaml.getBoolean("placeholderapi", true);
        tag = yaml.getString("tag", "");

        Map<String, Platform> found = new LinkedHashMap<>();
        ConfigurationSection section = yaml.getConfigurationSection("platforms");
        // Without a platforms section the loop runs over nothing and the map stays empty.
        for (String key : section == null ? List.<String>of() : section.getKeys(false)) {
            // Keys that differ only in case share one id; the later one replaces the earlier value
            // but keeps its place in the LinkedHashMap.
            String id = key.toLowerCase(Locale.ROOT);
            ConfigurationSection entry = section.getConfigurationSection(key);
            List<String> domains = new ArrayList<>();
            // A key whose value is not a section gives a null entry and no domains, so it is
            // skipped below; entry is therefore non-null wherever a Platform is built.
            for (String raw : entry == null ? List.<String>of() : entry.getStringList("domains")) {
                String domain = LinkCheck.normaliseDomain(raw);
                // Domains are compared after normalising, so two spellings of one domain are kept
                // once, and one that normalises to empty is dropped.
                if (!domain.isEmpty() && !domains.contains(domain)) {
                    domains.add(domain);
                }
            }
            if (domains.isEmpty()) {
                log.warning("platforms." + key + " has no usable domain - this platform is left out.");
                continue;
            }
            // The name falls back to the key as written, not to the lower-cased id; an absent
            // discord-color gives 0 without a warning.
            found.put(id, new Platform(id, entry.getString("name", key), List.copyOf(domains),
                    entry.getString("color", "&f"), entry.getString("example", ""),
                    entry.getString("permission", ""),
                    Format.load(entry.getConfigurationSection("announcement"),
                            yaml.getConfigurationSection("announcement"), "platforms." + id, log),
                    color(entry.getString("discord-color", ""), "platforms." + id, log)));
        }
        platforms = Collections.unmodifiableMap(found);

        // The address is checked only when Discord is enabled, so a disabled section with an empty
        // address logs nothing; uri is then null and Config.active() is false.
        boolean enabled = yaml.getBoolean("discord.enabled", false);
        // maxQueue is raised to at least 1 because it becomes the capacity of a
        // LinkedBlockingQueue, which rejects a capacity below 1.
        discord = new Webhook.Config(enabled,
                enabled ? webhookUri(yaml.getString("discord.webhook-url", ""), log) : null,
                yaml.getInt("discord.min-gap-seconds", 2) * 1000L,
                Math.max(1, yaml.getInt("discord.max-queue", 20)),
                yaml.getString("discord.username", ""),
                yaml.getString("discord.avatar-url", ""),
                yaml.getString("discord.content", ""),
                yaml.getBoolean("discord.embed", true),
                yaml.getString("discord.embed-title", ""),
                yaml.getString("discord.embed-description", ""),
                yaml.getString("discord.embed-footer", ""));
    }

    /** A platform by id in any case, or null. */
    Platform platform(String id) {
        return id == null ? null : platforms.get(id.toLowerCase(Locale.ROOT));
    }

    /** A short readable span: "1h 5m", "4m 10s", "42s"; never below "0s". */
    String time(long millis) {
        // Integer division drops the part second, so 1_999 ms gives 1s, and a negative span is
        // clamped to 0s.
        long seconds = Math.max(0, millis / 1000);
        long hours = seconds / 3600;
        // For 3_900_000 ms: 3900 s, hours 1, and 3900 % 3600 = 300, so minutes 5, giving 1h 5m;
        // seconds are left out once hours show.
        long minutes = seconds % 3600 / 60;
        if (hours > 0) {
            return hours + "h" + (minutes > 0 ? " " + minutes + "m" : "");
        }
        if (minutes > 0) {
            // 250_000 ms gives 4m 10s; 240_000 ms gives only 4m, because zero seconds are left
            // out.
            return minutes + "m" + (seconds % 60 > 0 ? " " + seconds % 60 + "s" : "");
        }
        return seconds + "s";
    }

    /** A "#rrggbb" colour as a number; anything else is reported and gives 0. */
    private static int color(String hex, String where, Logger log) {
        // matches() must cover the whole string, so only a # and exactly six hex digits pass;
        // '#9146ff' gives 0x9146ff.
        if (hex.matches("#[0-9a-fA-F]{6}")) {
            return Integer.parseInt(hex.substring(1), 16);
        }
        if (!hex.isEmpty()) {
            log.warning(where + ".discord-color: '" + hex + "' is not a colour like '#9146ff'.");
        }
        return 0;
    }

    /** An http or https address, or null with a warning. */
    private static URI webhookUri(String url, Logger log) {
        try {
            URI uri = new URI(url.trim());
            // An address such as 'hooks' parses but has no host. The scheme test ignores case, so
            // HTTPS passes too.
            if (uri.getHost() != null
                    && ("https".equalsIgnoreCase(uri.getScheme()) || "http".equalsIgnoreCase(uri.getScheme()))) {
                return uri;
            }
        } catch (URISyntaxException ignored) {
            // Reported below.
        }
        log.warning("discord.webhook-url '" + url + "' is not an http(s) address - the Discord webhook stays off.");
        return null;
    }
}
