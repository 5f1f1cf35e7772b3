/* Stand-in for the Bukkit/Spigot server API (see README): only the members SKLive calls. */
package org.bukkit;

import java.util.UUID;

public interface OfflinePlayer {

    UUID getUniqueId();

    String getName();

    boolean isOnline();
}
