/*
 * Routes three commands by their registered name: /streams lists live sessions, /sklive reloads or
 * reports status, and every other name falls through to live(), which splits into ending, listing,
 * help or going live. Going live resolves a platform either from a platform id in the first
 * argument or by detecting it from a link, then hands player, platform, raw link and optional text
 * to plugin.goLive. Checks go through has (silent), allowed (replies with no-permission) and
 * adminAllowed, and tab completion offers only what those same permissions would let the sender
 * run.
 */
package net.beltaza.live;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.beltaza.live.lib.platform.Scheduler;
import net.beltaza.live.lib.text.Text;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * The commands {@code /live}, {@code /streams} and {@code /sklive}.
 */
final class LiveCommand implements CommandExecutor, TabCompleter {

    /**
     * The plugin supplies settings, sessions, messaging and the go-live and end actions that this
     * class only dispatches to.
     */
    private final LivePlugin plugin;

    LiveCommand(LivePlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String alias, String[] args) {
        // The alias typed is ignored; only the registered name decides, so every alias of a
        // command behaves identically.
        switch (command.getName().toLowerCase(Locale.ROOT)) {
            case "streams" -> list(sender);
            case "sklive" -> admin(sender, args);
            default -> live(sender, args);
        }
        // Always true, so Bukkit never adds the usage line from the plugin descriptor; each branch
        // sends its own replies.
        return true;
    }

    private void live(CommandSender sender, String[] args) {
        if (args.length == 0) {
            usage(sender);
            return;
        }
        String sub = args[0].toLowerCase(Locale.ROOT);
        switch (sub) {
            // The optional second argument names another player to end; without it the sender's
            // own session is ended.
            case "end", "stop", "off" -> end(sender, args.length > 1 ? args[1] : null);
            case "list" -> list(sender);
            case "help", "?" -> usage(sender);
            default -> {
                // Only players go live.
                if (!(sender instanceof Player player)) {
                    plugin.message(sender, "players-only");
                    return;
                }
                if (!allowed(player, "sklive.use")) {
                    return;
                }
                // The "<platform> <link> [text]" form.
                Platform named = plugin.settings.platform(sub);
                Platform platform;
                String raw;
                int textAt;
                if (named != null) {
                    if (args.length < 2) {
                        plugin.message(player, "missing-link", platformValues(named));
                        return;
                    }
                    platform = named;
                    raw = args[1];
                    textAt = 2;
                } else if (looksLikeLink(args[0])) {
                    // "/live <link> [text]" with platform detection.
                    platform = plugin.detect(args[0]);
                    if (platform == null) {
                        plugin.message(player, "link-no-platform",
                                Map.of("platforms", platformList(player)));
                        return;
                    }
                    raw = args[0];
                    textAt = 1;
                } else {
                    Map<String, String> values = new LinkedHashMap<>();
                    values.put("platforms", platformList(player));
                    // Raw input: typed names may contain code signs and are
                    // NOT in the template pipeline.
                    values.put("input", strip(args[0]));
                    plugin.message(player, "unknown-platform", values);
                    return;
                }
                // A platform may require its own permission.
                if (!platform.permission().isEmpty() && !allowed(player, platform.permission())) {
                    return;
                }
                // Remaining arguments are joined with single spaces; for args ["twitch", "link",
                // "Come", "watch"] and textAt 2 the text is "Come watch", and it is empty when
                // nothing follows the link.
                String text = args.length > textAt
                        ? String.join(" ", Arrays.copyOfRange(args, textAt, args.length))
                        : "";
                plugin.goLive(player, platform, raw, text);
            }
        }
    }

    private void end(CommandSender sender, String targetName) {
        // && binds tighter than ||, so this is the self path: no target at all, or a player naming
        // themselves in any letter case; console without a target gets the console usage text.
        if (targetName == null || sender instanceof Player pl && targetName.equalsIgnoreCase(pl.getName())) {
            if (sender instanceof Player player) {
                if (plugin.end(player.getUniqueId()) == null) {
                    plugin.message(player, "not-live");
                } else {
                    plugin.message(player, "ended");
                }
            } else {
                plugin.message(sender, "usage-end-console");
            }
            return;
        }
        // Ending anyone else needs admin rights; this check comes before the lookup, so non-admins
        // learn nothing about who is live.
        if (!adminAllowed(sender)) {
            return;
        }
        Session live = plugin.byName(targetName);
        if (live == null) {
            plugin.message(sender, "not-live-other", Map.of("player", strip(targetName)));
            return;
        }
        // The return value is not checked here because byName has just found the session.
        plugin.end(live.id());
        plugin.message(sender, "ended-other", Map.of("player", live.name()));
        Player player = plugin.getServer().getPlayer(live.id());
        // The target is told only when online and not the sender, so an admin ending their own
        // session by name gets just the ended-other reply.
        if (player != null && player.isOnline() && player != sender) {
            // Sent on the player's own scheduler.
            Scheduler.atEntity(plugin, player, () ->
                    plugin.message(player, "ended-by-admin", Map.of("admin", sender.getName())));
        }
    }

    private void list(CommandSender sender) {
        // Console and other non-players may always list; players need sklive.list.
        if (sender instanceof Player player && !allowed(player, "sklive.list")) {
            return;
        }
        plugin.listTo(sender);
    }

    private void admin(CommandSender sender, String[] args) {
        if (args.length > 0 && args[0].equalsIgnoreCase("reload")) {
            if (!adminAllowed(sender)) {
                return;
            }
            // The reply is built after reload, so its counts reflect the freshly loaded platforms
            // and the live sessions that remain.
            plugin.reload();
            plugin.message(sender, "reloaded", Map.of(
                    "platforms", String.valueOf(plugin.settings.platforms.size()),
                    "count", String.valueOf(plugin.live().size())
            ));
            return;
        }
        // Version, platforms, live count and webhook state.
        Map<String, String> values = new LinkedHashMap<>();
        values.put("version", plugin.getDescription().getVersion());
        values.put("platforms", String.join(", ", plugin.settings.platforms.keySet()));
        values.put("count", String.valueOf(plugin.live().size()));
        Webhook webhook = plugin.webhook();
        // A null webhook means Discord delivery is off; otherwise the discord-on text is filled
        // with sent, dropped and waiting counts before being inserted as a single value.
        if (webhook == null) {
            values.put("discord", plugin.text("discord-off", "off"));
        } else {
            Map<String, String> stats = new LinkedHashMap<>();
            stats.put("sent", String.valueOf(webhook.delivered.get()));
            stats.put("dropped", String.valueOf(webhook.dropped.get()));
            stats.put("waiting", String.valueOf(webhook.pending()));
            values.put("discord", Text.apply(plugin.text("discord-on", "on"), stats));
        }
        plugin.message(sender, "admin-info", values);
    }

    private void usage(CommandSender sender) {
        Map<String, String> values = new LinkedHashMap<>();
        values.put("platforms", platformList(sender));
        plugin.message(sender, "usage", values);
        if (sender instanceof Player player) {
            Session live = plugin.sessions.get(player.getUniqueId());
            // Status is added only for a session that exists and has not expired at the plugin's
            // current time.
            if (live != null && !live.expired(plugin.now())) {
                plugin.message(player, "status-live", plugin.values(live, plugin.platformOf(live)));
            }
        }
        // has rather than allowed, so a sender without admin rights gets no denial message, just
        // no admin usage.
        if (has(sender, "sklive.admin")) {
            plugin.message(sender, "usage-admin");
        }
    }

    private Map<String, String> platformValues(Platform platform) {
        Map<String, String> values = new LinkedHashMap<>();
        values.put("platform", platform.name());
        values.put("platform_id", platform.id());
        values.put("color", platform.color());
        values.put("example", platform.example());
        return values;
    }

    /**
     * Lists platform ids the sender may use, in the settings map's iteration order, joined with ",
     * ".
     */
    private String platformList(CommandSender sender) {
        List<String> names = new ArrayList<>();
        for (Platform platform : plugin.settings.platforms.values()) {
            if (platform.permission().isEmpty() || has(sender, platform.permission())) {
                names.add(platform.id());
            }
        }
        return String.join(", ", names);
    }

    private static boolean looksLikeLink(String token) {
        return token.contains("://") || token.contains(".");
    }

    /**
     * Removes the placeholder marker code points from player input and
     * shortens it to 40 characters for the reply message.
     */
    private static String strip(String raw) {
        // The marker code points are removed so typed input cannot open or close a raw slot in
        // render; a 45-character input becomes its first 40 characters plus "…".
        String cleaned = raw.replace(String.valueOf(LiveBase.MARK_OPEN), "")
                            .replace(String.valueOf(LiveBase.MARK_CLOSE), "");
        return cleaned.length() > 40 ? cleaned.substring(0, 40) + "…" : cleaned;
    }

    private static boolean has(CommandSender sender, String permission) {
        // A null or empty permission counts as granted.
        return permission == null || permission.isEmpty() || sender.hasPermission(permission);
    }

    private boolean allowed(CommandSender sender, String permission) {
        if (has(sender, permission)) {
            return true;
        }
        // Denial names the missing permission so the sender sees which node is required.
        plugin.message(sender, "no-permission", Map.of("permission", permission));
        return false;
    }

    private boolean adminAllowed(CommandSender sender) {
        // Non-players (console) always count as admin.
        return !(sender instanceof Player) || allowed(sender, "sklive.admin");
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        String name = command.getName().toLowerCase(Locale.ROOT);
        List<String> options = new ArrayList<>();
        if (name.equals("sklive")) {
            // Only the first argument of /sklive gets a suggestion, and only for admins.
            if (args.length == 1 && has(sender, "sklive.admin")) {
                options.add("reload");
            }
        } else if (name.equals("live")) {
            if (args.length == 1) {
                if (has(sender, "sklive.use")) {
                    for (Platform platform : plugin.settings.platforms.values()) {
                        if (platform.permission().isEmpty() || has(sender, platform.permission())) {
                            options.add(platform.id());
                        }
                    }
                    options.add("end");
                }
                if (has(sender, "sklive.list")) {
                    options.add("list");
                }
            } else if (args.length == 2) {
                String first = args[0].toLowerCase(Locale.ROOT);
                // Only "end" and "stop" suggest live player names; "off" works as a command but
                // gets no completion.
                if ((first.equals("end") || first.equals("stop")) && has(sender, "sklive.admin")) {
                    for (Session session : plugin.live()) {
                        options.add(session.name());
                    }
                } else if (has(sender, "sklive.use")) {
                    // For a platform id the second argument suggests that platform's example link.
                    Platform platform = plugin.settings.platform(first);
                    if (platform != null) {
                        options.add(platform.example());
                    }
                }
            }
        }
        if (options.isEmpty()) {
            return Collections.emptyList();
        }
        // Suggestions are filtered by a case-insensitive prefix of the last argument; typing "tw"
        // keeps "twitch" but drops "list".
        String typed = args.length == 0 ? "" : args[args.length - 1].toLowerCase(Locale.ROOT);
        List<String> filtered = new ArrayList<>();
        for (String option : options) {
            if (option.toLowerCase(Locale.ROOT).startsWith(typed)) {
                filtered.add(option);
            }
        }
        return filtered;
    }
}
