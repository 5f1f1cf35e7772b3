/* Stand-in for a player on the stand-in server (see README): prints all it receives. */
package org.bukkit.standin;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.HoverEvent;
import net.md_5.bungee.api.chat.hover.content.Text;

import org.bukkit.Location;
import org.bukkit.entity.Player;

final class StandInPlayer implements Player {

    private final StandInServer server;
    private final String name;
    private final boolean op;
    volatile boolean online = true;

    StandInPlayer(StandInServer server, String name, boolean op) {
        this.server = server;
        this.name = name;
        this.op = op;
    }

    /** The id an offline-mode server gives the name, so it stays the same across restarts. */
    @Override
    public UUID getUniqueId() {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public boolean isOnline() {
        return online;
    }

    /** Ops have every permission, other players those whose plugin.yml default is true. */
    @Override
    public boolean hasPermission(String permission) {
        // Unlike Bukkit, where an op still lacks permissions whose default is false or not op, an
        // op here passes every check, and no permission attachments are asked.
        return op || server.defaults.contains(permission);
    }

    @Override
    public Location getLocation() {
        // Always a fresh Location, unlike Bukkit, where it is the player's current position.
        return new Location();
    }

    @Override
    public void sendMessage(String message) {
        server.print(name + "> " + message);
    }

    @Override
    public void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut) {
        // fadeIn, stay and fadeOut are ignored here.
        server.print(name + "> [title] " + title + " [subtitle] " + subtitle);
    }

    @Override
    public void playSound(Location location, String sound, float volume, float pitch) {
        server.print(name + "> [sound] " + sound + " " + volume + " " + pitch);
    }

    @Override
    public Spigot spigot() {
        return new Spigot() {
            @Override
            public void sendMessage(BaseComponent... components) {
                sendMessage(ChatMessageType.CHAT, components);
            }

            /** The text, then the link and hover text of its clickable part. */
            @Override
            public void sendMessage(ChatMessageType position, BaseComponent... components) {
                var line = new StringBuilder(name).append("> ")
                        .append(position == ChatMessageType.ACTION_BAR ? "[action bar] " : "")
                        .append(BaseComponent.toLegacyText(components));
                for (BaseComponent part : components) {
                    if (part.getClickEvent() != null) {
                        line.append(" [link ").append(part.getClickEvent().getValue()).append(']');
                        HoverEvent hover = part.getHoverEvent();
                        if (hover != null && hover.getContents().get(0) instanceof Text text
                                && text.getValue() instanceof BaseComponent[] shown) {
                            line.append(" [hover ").append(BaseComponent.toLegacyText(shown)).append(']');
                        }
                        break;
                    }
                }
                server.print(line.toString());
            }
        };
    }
}
