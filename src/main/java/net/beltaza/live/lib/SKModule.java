package net.beltaza.live.lib;

import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * The base of the plug-in: a JavaPlugin with the helpers that its start needs.
 */
public abstract class SKModule extends JavaPlugin {

    /** Disables this plug-in through the server, as after a failed start. */
    protected void disableSelf() {
        getServer().getPluginManager().disablePlugin(this);
    }

    /** True when the command belongs to this plug-in and not to one that took the label first. */
    protected boolean owns(PluginCommand command) {
        return command.getPlugin() == this;
    }
}
