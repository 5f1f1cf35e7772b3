/* Stand-in for the Bukkit/Spigot server API (see README): only the members SKLive calls. */
package org.bukkit;

/** Where a sound plays; the stand-in server has no world, so it holds nothing. */
public class Location {
}
