package net.beltaza.live.lib.platform;

import org.bukkit.plugin.Plugin;

/**
 * The line that tells the console a plug-in is up.
 */
public final class Startup {

    private Startup() {
    }

    /** Logs that the plug-in, with its version, is enabled. */
    public static void report(Plugin plugin) {
        plugin.getLogger().info(plugin.getName() + " " + plugin.getDescription().getVersion() + " is enabled.");
    }
}
