/* Stand-in for PlaceholderAPI (see README): only the members SKLive calls. */
package me.clip.placeholderapi;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.OfflinePlayer;

public final class PlaceholderAPI {

    /** The registered expansions by identifier, filled by {@link PlaceholderExpansion#register()}. */
    public static final Map<String, PlaceholderExpansion> EXPANSIONS = new ConcurrentHashMap<>();

    private static final Pattern PLACEHOLDER = Pattern.compile("%([^%_\\s]+)_([^%\\s]+)%");

    private PlaceholderAPI() {
    }

    /** Each %identifier_params% answered by its expansion; unknown ones and null answers stay as written. */
    public static String setPlaceholders(OfflinePlayer player, String text) {
        return PLACEHOLDER.matcher(text).replaceAll(found -> {
            PlaceholderExpansion expansion = EXPANSIONS.get(found.group(1));
            String value = expansion == null ? null : expansion.onRequest(player, found.group(2));
            return Matcher.quoteReplacement(value == null ? found.group() : value);
        });
    }
}
