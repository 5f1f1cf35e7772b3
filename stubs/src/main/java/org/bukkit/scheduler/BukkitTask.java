/* Stand-in for the Bukkit/Spigot server API (see README): only the members SKLive calls. */
package org.bukkit.scheduler;

public interface BukkitTask {

    void cancel();
}
