package net.beltaza.live;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.HoverEvent;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.chat.hover.content.Content;
import net.md_5.bungee.api.chat.hover.content.Text;

import org.bukkit.entity.Player;

/**
 * Clickable chat and action bar. Bukkit's plain {@code sendMessage} has no
 * click target; only spigot() offers one.
 */
final class LiveChat {

    private LiveChat() {
    }

    /** A text whose every part opens the given link, with an optional hover. */
    static void link(Player viewer, String text, String url, String hover) {
        // fromLegacyText splits the text at colour codes into several components. That is why
        // every part needs its own click event.
        BaseComponent[] components = TextComponent.fromLegacyText(text);
        ClickEvent click = new ClickEvent(ClickEvent.Action.OPEN_URL, url);
        // One HoverEvent instance is shared by all parts.
        HoverEvent tip = (hover == null || hover.isEmpty()) ? null
                : new HoverEvent(HoverEvent.Action.SHOW_TEXT,
                new Content[]{new Text(TextComponent.fromLegacyText(hover))});
        for (BaseComponent part : components) {
            part.setClickEvent(click);
            if (tip != null) {
                part.setHoverEvent(tip);
            }
            // The children get the same events.
            if (part.getExtra() != null) {
                // Only the first level of children is covered. Deeper nesting gets no events.
                for (BaseComponent child : part.getExtra()) {
                    child.setClickEvent(click);
                    if (tip != null) {
                        child.setHoverEvent(tip);
                    }
                }
            }
        }
        // Sent through spigot(), so this needs the Spigot chat API.
        viewer.spigot().sendMessage(components);
    }

    /** Sends a legacy-formatted text to the action bar. */
    static void actionBar(Player viewer, String legacy) {
        viewer.spigot().sendMessage(ChatMessageType.ACTION_BAR,
                TextComponent.fromLegacyText(legacy));
    }
}
