/* Stand-in for PlaceholderAPI (see README): only the members SKLive calls. */
package me.clip.placeholderapi.expansion;

import java.util.List;

import me.clip.placeholderapi.PlaceholderAPI;

import org.bukkit.OfflinePlayer;

public abstract class PlaceholderExpansion {

    public abstract String getIdentifier();

    public abstract String getAuthor();

    public abstract String getVersion();

    public boolean persist() {
        return false;
    }

    public List<String> getPlaceholders() {
        return List.of();
    }

    public String onRequest(OfflinePlayer player, String params) {
        return null;
    }

    /** False when another expansion holds the identifier. */
    public boolean register() {
        return PlaceholderAPI.EXPANSIONS.putIfAbsent(getIdentifier(), this) == null;
    }

    public void unregister() {
        PlaceholderAPI.EXPANSIONS.remove(getIdentifier(), this);
    }
}
