/* Stand-in for the Bukkit/Spigot server API (see README): only the members SKLive calls. */
package org.bukkit.command;

public abstract class Command {

    private final String name;

    protected Command(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
