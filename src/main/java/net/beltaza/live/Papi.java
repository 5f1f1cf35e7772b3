package net.beltaza.live;

import me.clip.placeholderapi.PlaceholderAPI;

import org.bukkit.entity.Player;

/** The single {@link PlaceholderAPI} touch point. */
final class Papi {
    private Papi() {
    }

    /**
     * PlaceholderAPI classes are first needed here, and papi() calls this only while papiActive is
     * set.
     */
    static String apply(Player player, String text) {
        return PlaceholderAPI.setPlaceholders(player, text);
    }
}
