/*
 * Exposes each player's live state to PlaceholderAPI. register returns the expansion only when
 * PlaceholderAPI accepts it, and that handle is later passed back to unregister. Every request
 * goes unchanged to LivePlugin.placeholder, so getPlaceholders only lists what that method
 * answers.
 */
package net.beltaza.live;

import java.util.List;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.OfflinePlayer;

/**
 * PlaceholderAPI hook - registered from start() only when PAPI is installed, and unregistered
 * again in stop().
 *
 * <p>The expansion answers {@code %sklive_...%}; the answers themselves come from
 * {@link LivePlugin#placeholder}.
 */
final class LivePlaceholders extends PlaceholderExpansion {

    private final LivePlugin plugin;

    private LivePlaceholders(LivePlugin plugin) {
        this.plugin = plugin;
    }

    static Object register(LivePlugin plugin) {
        var placeholders = new LivePlaceholders(plugin);
        // A null result means PlaceholderAPI refused the expansion.
        return placeholders.register() ? placeholders : null;
    }

    static void unregister(Object instance) {
        ((LivePlaceholders) instance).unregister();
    }

    @Override
    public String getIdentifier() {
        return "sklive";
    }

    @Override
    public String getAuthor() {
        return "Example Maker";
    }

    @Override
    public String getVersion() {
        return plugin.getDescription().getVersion();
    }

    @Override
    public boolean persist() {
        // True keeps the expansion registered across PlaceholderAPI's own reloads.
        return true;
    }

    @Override
    public List<String> getPlaceholders() {
        return List.of("%sklive_tag%", "%sklive_live%", "%sklive_platform%", "%sklive_platform_id%",
                "%sklive_color%", "%sklive_link%", "%sklive_url%", "%sklive_title%", "%sklive_time%",
                "%sklive_left%", "%sklive_count%", "%sklive_names%");
    }

    @Override
    public String onRequest(OfflinePlayer player, String params) {
        return plugin.placeholder(player, params);
    }
}
