/*
 * Runs the live-stream announcements. start builds a Settings snapshot, restores saved sessions
 * and cooldowns through LiveStore, then wires the commands, the quit listener, the expiry timer
 * and the PlaceholderAPI hook. goLive checks the link, title and cooldown, then records a Session
 * in memory and on disk, broadcasts a pre-rendered Announcement and posts to the Discord webhook.
 * end and expireTick remove sessions, delete the stored copy and send the end broadcast. reload
 * replaces settings and webhook as a whole, so methods copy them into a local to work from one
 * snapshot, and all time comes from the replaceable clock through now().
 */
package net.beltaza.live;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.LongSupplier;
import java.util.regex.Pattern;

import net.beltaza.live.lib.platform.Players;
import net.beltaza.live.lib.platform.Scheduler;
import net.beltaza.live.lib.text.Text;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * The whole of SKLive on top of {@link LiveBase}: players announce that they are live on a
 * configured platform, the server shows a clickable line, and the stream ends on request, on quit
 * or when its time runs out.
 *
 * <p>The platforms come from the configuration: one entry per platform, with its domains, colour
 * and announcement format.
 */
public final class LivePlugin extends LiveBase implements Listener {

    /** Announce a stream. */
    static final String PERM_USE = "sklive.use";
    /** Skip the cooldown. */
    static final String PERM_BYPASS = "sklive.bypass.cooldown";
    /** Write your own title colours (&amp;a, &amp;#ff0055). */
    static final String PERM_COLOR = "sklive.title.color";
    /** List the streams that are live. */
    static final String PERM_LIST = "sklive.list";
    /** Reload the configuration. */
    static final String PERM_ADMIN = "sklive.admin";

    /** Hot-reloaded snapshot; handlers read this, never the raw YAML. */
    volatile Settings settings;

    /** Live sessions keyed by player UUID - a player can only be live on one platform at a time. */
    final Map<UUID, Session> sessions = new ConcurrentHashMap<>();
    /** When each player last announced, restored from data/ so a restart does not reset it. */
    final Map<UUID, Long> lastAnnounce = new ConcurrentHashMap<>();

    /**
     * Set in start; stop checks it for null.
     */
    private LiveStore store;
    /**
     * Null while Discord is off; reload swaps it, so readers copy it to a local first.
     */
    private volatile Webhook webhook;
    private Scheduler.Task ticker;
    /**
     * Untyped handle from LivePlaceholders.register, null when PlaceholderAPI is absent, refused
     * the expansion or threw.
     */
    private Object placeholders;
    /**
     * Decides whether papi() calls PlaceholderAPI at all; a failure clears it until the next
     * reload.
     */
    private volatile boolean papiActive;
    /**
     * Keeps the PlaceholderAPI failure warning to one per reload.
     */
    private volatile boolean warnedPapi;

    /** The clock, replaceable so expiry and cooldowns can be driven without waiting. */
    volatile LongSupplier clock = System::currentTimeMillis;

    /**
     * restore, goLive, values, expireTick, live and placeholder all take their time from here, so
     * replacing clock shifts expiry, cooldowns and elapsed times together.
     */
    long now() {
        return clock.getAsLong();
    }

    @Override
    protected void start() {
        // Settings must exist before restore, which reads platforms and cooldownMillis from it.
        settings = new Settings(config().yaml(), getLogger());
        store = new LiveStore(getDataFolder(), getLogger());

        // Runs before the commands and the ticker are set up, so restored sessions are already in
        // the map when they first act.
        int restored = restore();

        webhook = openWebhook(settings.discord);

        var executor = new LiveCommand(this);
        for (String name : List.of("live", "streams", "sklive")) {
            PluginCommand command = getCommand(name);
            // A name missing from plugin.yml is logged and skipped instead of stopping startup.
            if (command == null) {
                getLogger().warning("Command /" + name + " is missing from plugin.yml.");
                continue;
            }
            command.setExecutor(executor);
            command.setTabCompleter(executor);
            // The server may resolve this label to another plugin's command; owns tells whether
            // the binding is this plugin's.
            var binding = getServer().getPluginCommand(name);
            if (binding != null && !owns(binding)) {
                // The label is taken by another plugin that registered it first.
                getLogger().warning("/" + name + " belongs to " + binding.getPlugin().getName()
                        + " on this server - it loaded first. Use /sklive:" + name + " instead.");
            }
        }
        Bukkit.getPluginManager().registerEvents(this, this);
        // expireTick runs repeatedly with a delay and period of 200; it judges expiry by now(),
        // not by how often it runs.
        ticker = Scheduler.timer(this, this::expireTick, 200L, 200L);

        // Both the config flag and an installed PlaceholderAPI are needed before papi() uses it.
        papiActive = settings.papi && Bukkit.getPluginManager().getPlugin("PlaceholderAPI") != null;
        // The expansion is registered whenever PlaceholderAPI is installed; settings.papi only
        // governs papi().
        if (Bukkit.getPluginManager().getPlugin("PlaceholderAPI") != null) {
            // Throwable is caught so that a linkage error from PlaceholderAPI only logs a warning
            // instead of aborting start.
            try {
                placeholders = LivePlaceholders.register(this);
                if (placeholders != null) getLogger().info("PlaceholderAPI hooked: %sklive_...% is available.");
                else getLogger().warning("PlaceholderAPI is installed but refused the expansion.");
            } catch (Throwable t) {
                getLogger().warning("PlaceholderAPI is installed but the expansion could not be registered: " + t);
            }
        }

        // Example: "2 platform(s): alpha, beta - 1 stream(s) still live from before the restart -
        // Discord webhook on."
        getLogger().info(settings.platforms.size() + " platform(s): "
                + String.join(", ", settings.platforms.keySet())
                + (restored > 0 ? " - " + restored + " stream(s) still live from before the restart" : "")
                + (settings.discord.active() ? " - Discord webhook on" : "") + ".");
    }

    @Override
    protected void stop() {
        // Each step is null-checked, since a field is only set once start has reached it.
        if (ticker != null) ticker.cancel();
        if (placeholders != null) {
            // Unregister errors are swallowed so the webhook and store are still closed.
            try { LivePlaceholders.unregister(placeholders); } catch (Throwable ignored) { }
            placeholders = null;
        }
        var hook = webhook;
        // Shutdown gives the webhook a grace value of 2000, while reload closes the old one with
        // 0.
        if (hook != null) hook.close(2000L);
        // Closed last; LiveStore.close drains the queued writes before closing its storage.
        if (store != null) store.close();
    }

    /** Re-read the configuration into a fresh snapshot and reopen the Discord webhook. */
    void reload() {
        // The file is read again before the snapshot is built; a call that already copied the old
        // settings keeps using it.
        reloadConfigFile();
        var fresh = new Settings(config().yaml(), getLogger());
        this.settings = fresh;

        var oldHook = webhook;
        // The new hook is installed before the old one is closed.
        webhook = openWebhook(fresh.discord);
        if (oldHook != null) oldHook.close(0L);

        papiActive = fresh.papi && Bukkit.getPluginManager().getPlugin("PlaceholderAPI") != null;
        // Re-arming papiActive and warnedPapi means a PlaceholderAPI that failed earlier is tried
        // again, and a new failure is reported again.
        warnedPapi = false;
    }

    private Webhook openWebhook(Webhook.Config config) {
        // Returns null when Discord is inactive; postDiscord and stop check for null.
        return config.active() ? new Webhook(config.uri(), config.minGapMillis(), config.maxQueue(),
                getLogger(), getDescription().getVersion()) : null;
    }

    /** Bring back streams that survived the restart - but only the ones still allowed and not expired. */
    private int restore() {
        long now = now();
        int kept = 0;
        for (var entry : store.loadSessions().entrySet()) {
            var session = entry.getValue();
            // Looked up by the stored platform id in the current config, so a platform removed
            // since the restart gives null.
            var platform = settings.platforms.get(session.platform());
            // A stream whose platform was removed from the config, or whose link no longer checks
            // out, is not restored.
            boolean allowed = platform != null
                    && LinkCheck.check(session.url(), platform.domains(), 500, false).ok();
            // Expired and disallowed sessions are both deleted from disk; only a disallowed one
            // that had not yet expired is logged.
            if (session.expired(now) || !allowed) {
                store.deleteSession(session.id());
                if (!allowed && !session.expired(now)) {
                    getLogger().info("Dropped the saved stream of " + session.name()
                            + ": platform '" + session.platform() + "' or its link is no longer allowed.");
                }
                continue;
            }
            sessions.put(session.id(), session);
            kept++;
        }
        for (var entry : store.loadCooldowns().entrySet()) {
            // A cooldown is kept only while it still blocks. With last 1000 and cooldownMillis
            // 600000, now 500000 keeps it (601000 > 500000) and now 601000 deletes it. With
            // cooldownMillis 0 an entry survives only if its time lies after now.
            if (entry.getValue() + settings.cooldownMillis > now) lastAnnounce.put(entry.getKey(), entry.getValue());
            else store.deleteCooldown(entry.getKey());
        }
        return kept;
    }

    // ── Going live and ending it ───────────────────────────────────────────────────────────────

    /** Try to put a player live. Every reason it can be refused produces its own message. */
    boolean goLive(Player player, Platform platform, String link, String title) {
        // Read once, so a reload during this call cannot mix two snapshots.
        var settings = this.settings;
        var checked = LinkCheck.check(link, platform.domains(), settings.linkMaxLength, settings.requirePath);
        if (!checked.ok()) {
            refuseLink(player, platform, checked);
            return false;
        }

        // Stays empty when titles are off or none was given, so a Session's title is never null.
        String cleanTitle = "";
        if (settings.titleEnabled && title != null && !title.isBlank()) {
            cleanTitle = cleanTitle(title, player.hasPermission(PERM_COLOR));
            // Length and address checks use Text.strip's result, so colour codes do not count
            // toward titleMaxLength.
            String plain = Text.strip(cleanTitle);
            if (plain.length() > settings.titleMaxLength) {
                message(player, "title-too-long", Map.of("max", String.valueOf(settings.titleMaxLength)));
                return false;
            }
            if (settings.titleBlockAddresses && containsAddress(plain)) {
                message(player, "title-address");
                return false;
            }
        }

        long now = now();
        UUID id = player.getUniqueId();
        // With cooldownMillis 0 or the bypass permission, the cooldown is not checked at all.
        if (settings.cooldownMillis > 0 && !player.hasPermission(PERM_BYPASS)) {
            var last = lastAnnounce.get(id);
            // Example: cooldownMillis 300000, last 1000, now 61000. Since 60000 < 300000, the
            // player is told to wait 240000, formatted by settings.time.
            if (last != null && now - last < settings.cooldownMillis) {
                var wait = new LinkedHashMap<String, String>();
                wait.put("time", settings.time(settings.cooldownMillis - (now - last)));
                message(player, "cooldown", wait);
                return false;
            }
        }

        var session = new Session(id, player.getName(), platform.id(), checked.url(), checked.display(),
                cleanTitle, now, settings.durationMillis > 0 ? now + settings.durationMillis : 0L);
        // put replaces any earlier session of this player, since the map holds one per UUID.
        sessions.put(id, session);
        lastAnnounce.put(id, now);
        // Both writes are queued on LiveStore's writer thread, so goLive does not wait for the
        // disk.
        store.saveSession(session);
        store.saveCooldown(id, now);

        // Rendered once with the announcing player as context, then the same result goes to every
        // player.
        broadcast(prepare(session, platform, player));
        if (settings.logToConsole) {
            getLogger().info(player.getName() + " is live on " + Text.strip(platform.name())
                    + ": " + session.url() + (cleanTitle.isEmpty() ? "" : " - " + Text.strip(cleanTitle)));
        }
        postDiscord(session, platform);

        // values already holds time and left; duration is added for the went-live messages, and
        // the no-end variant is chosen when durationMillis is 0.
        var done = values(session, platform);
        done.put("duration", settings.time(settings.durationMillis));
        message(player, settings.durationMillis > 0 ? "went-live" : "went-live-no-end", done);
        return true;
    }

    private void refuseLink(Player player, Platform platform, LinkCheck.Result result) {
        var given = new LinkedHashMap<String, String>();
        given.put("platform", platform.name());
        given.put("platform_id", platform.id());
        given.put("color", platform.color());
        given.put("domains", String.join(", ", platform.domains()));
        given.put("example", platform.example());
        given.put("max", String.valueOf(settings.linkMaxLength));
        // Each known LinkCheck problem has its own message key; any other problem falls to
        // link-invalid. All platform tokens are supplied whichever key is chosen.
        String key = switch (result.problem()) {
            case TOO_LONG -> "link-too-long";
            case SCHEME -> "link-not-https";
            case DOMAIN -> "link-wrong-domain";
            case NO_PATH -> "link-no-channel";
            default -> "link-invalid";
        };
        message(player, key, given);
    }

    /** The platform a link belongs to, if any - for accepting a bare link without a platform name. */
    Platform detect(String link) {
        var settings = this.settings;
        // Returns the first platform, in settings.platforms order, whose domains accept the link.
        // The path requirement is not applied here, so goLive may still refuse the link.
        for (var platform : settings.platforms.values()) {
            if (LinkCheck.check(link, platform.domains(), settings.linkMaxLength, false).ok()) {
                return platform;
            }
        }
        return null;
    }

    // ── Titles ─────────────────────────────────────────────────────────────────────────────────

    private static final Pattern CODES = Pattern.compile("(?i)[&\u00A7](#[0-9a-f]{6}|[0-9a-fk-orx])");

    /**
     * Make a title safe to put into a chat line. Control, format (including bidirectional
     * overrides), private-use and surrogate characters are dropped and whitespace becomes a plain
     * space. Colour codes survive only when the player is allowed them, and are otherwise stripped.
     */
    static String cleanTitle(String title, boolean allowColor) {
        var sb = new StringBuilder(title.length());
        // Walks by code point, so a supplementary character is kept or dropped whole. An unpaired
        // surrogate comes back as its own code point and matches SURROGATE below.
        for (int i = 0; i < title.length(); ) {
            int cp = title.codePointAt(i);
            i += Character.charCount(cp);
            int type = Character.getType(cp);
            // Tabs and line breaks are ISO controls, so they are dropped here rather than turned
            // into spaces.
            if (Character.isISOControl(cp)
                    || type == Character.FORMAT
                    || type == Character.PRIVATE_USE
                    || type == Character.SURROGATE) {
                continue;
            }
            // Any other whitespace becomes a plain space; runs of spaces are collapsed on return.
            sb.appendCodePoint(Character.isWhitespace(cp) ? ' ' : cp);
        }
        var cleaned = sb.toString();
        if (!allowColor) {
            // Until nothing changes: "&&aa" must not become "&a".
            String prev;
            do {
                prev = cleaned;
                // Example: in "&&aa" the first pass removes the inner "&a" and leaves "&a", the
                // second pass removes that, and the third changes nothing and ends the loop.
                cleaned = CODES.matcher(prev).replaceAll("");
            } while (!cleaned.equals(prev));
            // A section sign with no code letter after it is removed as well.
            cleaned = cleaned.replace("\u00A7", "");
        } else {
            // Normalise to &.
            cleaned = cleaned.replace('\u00A7', '&');
        }
        // Collapsing runs after code removal, so the gap left by a removed code is squeezed too:
        // "a &l b" becomes "a b".
        return cleaned.trim().replaceAll(" {2,}", " ");
    }

    /** Something that reads as an address: an IP, a domain, "name (dot) tld", "://" or "www". */
    private static final Pattern ADDRESS = Pattern.compile("(?iu)"
            + "(\\b\\d{1,3}([.\u3002\uFF0E\uFF61]\\d{1,3}){3}\\b)"
            + "|([\\p{L}\\p{N}-]{2,}[.\u3002\uFF0E\uFF61]\\p{L}{2,})"
            + "|([\\p{L}\\p{N}-]{2,}\\s*[(\\[{]\\s*dot\\s*[)\\]}]\\s*\\p{L}{2,})"
            + "|(://)"
            + "|(\\bwww\\b)");

    static boolean containsAddress(String plainTitle) {
        return ADDRESS.matcher(plainTitle).find();
    }

    // ── Announcing ─────────────────────────────────────────────────────────────────────────────

    /** One announcement, rendered once and then shown to every player as is. */
    record Announcement(List<String> lines, String hover, String url, String actionBar,
                        String title, String subtitle, int fadeIn, int stay, int fadeOut,
                        String sound, float volume, float pitch) {}

    Announcement prepare(Session session, Platform platform, Player who) {
        var format = platform.format();
        var values = values(session, platform);
        var lines = new ArrayList<String>();
        if (format.chatOn()) {
            for (String line : format.lines()) {
                // A line about a title is pointless when there is none - drop it rather than leaving
                // a hole in the middle of the announcement.
                if (session.title().isEmpty() && line.contains("%title%")) continue;
                // Empty template lines stay empty and become spacer lines in show().
                lines.add(line.isEmpty() ? "" : render(line, values, who));
            }
        }
        String hover = render(format.hover(), values, who);
        // Parts that are switched off become empty strings, which show() reads as "do not send".
        String actionBar = format.actionBarOn() ? render(format.actionBar(), values, who) : "";
        String title = format.titleOn() ? render(format.title(), values, who) : "";
        String subtitle = format.titleOn() ? render(format.subtitle(), values, who) : "";
        // The lines are copied into an unmodifiable list because one Announcement is shared by
        // every recipient.
        return new Announcement(List.copyOf(lines), hover, session.url(), actionBar, title, subtitle,
                format.fadeIn(), format.stay(), format.fadeOut(), format.sound(), format.volume(), format.pitch());
    }

    void broadcast(Announcement announcement) {
        Players.each(this, p -> show(p, announcement));
    }

    void show(Player p, Announcement a) {
        if (p == null || !p.isOnline()) return;
        boolean rich = Text.rich();
        for (String line : a.lines()) {
            // An empty line is sent as a single space to give a blank chat line.
            if (line.isEmpty()) {
                p.sendMessage(" ");
            } else if (rich) {
                LiveChat.link(p, line, a.url(), a.hover());
            } else {
                p.sendMessage(line);
            }
        }
        if (rich && !a.actionBar().isEmpty()) LiveChat.actionBar(p, a.actionBar());
        // A title is sent when either part has text; an empty main title is replaced by a space so
        // the subtitle still shows.
        if (!a.title().isEmpty() || !a.subtitle().isEmpty()) {
            p.sendTitle(a.title().isEmpty() ? " " : a.title(), a.subtitle(),
                    a.fadeIn(), a.stay(), a.fadeOut());
        }
        if (!a.sound().isEmpty()) p.playSound(p.getLocation(), a.sound(), a.volume(), a.pitch());
    }

    // ── Ending ─────────────────────────────────────────────────────────────────────────────────

    Map<String, String> values(Session session, Platform platform) {
        var values = new LinkedHashMap<String, String>();
        // platform is null when the session's platform left the config; colour then falls back to
        // "&f" and the name to the raw platform id.
        values.put("color", platform == null ? "&f" : platform.color());
        values.put("platform", platform == null ? session.platform() : platform.name());
        values.put("platform_id", session.platform());
        values.put("player", session.name());
        values.put("url", session.url());
        values.put("link", session.display());
        // Example: started 1000 and now 61000 give settings.time(60000). Both time and left depend
        // on now(), so a map built later shows different figures.
        values.put("time", settings.time(now() - session.started()));
        // Empty for sessions without an end.
        values.put("left", session.expires() > 0 ? settings.time(session.expires() - now()) : "");
        values.put("title", Text.chat(session.title()));
        return values;
    }

    Platform platformOf(Session session) {
        // Null for a platform no longer configured; callers pass that null on to values, which
        // handles it.
        return settings.platforms.get(session.platform());
    }

    /**
     * Take a player off the live list. Returns the session that was running, or {@code null} when
     * nobody was live.
     */
    Session end(UUID player) {
        // ConcurrentHashMap.remove lets only one of end and expireTick get the session, so it is
        // broadcast as ended once. The cooldown is left in place.
        var session = sessions.remove(player);
        if (session == null) return null;
        store.deleteSession(player);
        endBroadcast(session);
        if (settings.logToConsole) getLogger().info(session.name() + " is no longer live.");
        return session;
    }

    Session byName(String name) {
        for (var session : sessions.values()) {
            // A case-insensitive linear scan. It can return a session past its expiry that
            // expireTick has not swept yet.
            if (session.name().equalsIgnoreCase(name)) return session;
        }
        return null;
    }

    private void endBroadcast(Session session) {
        // An empty end-broadcast template means nothing is sent and no values are built.
        if (templates("end-broadcast").isEmpty()) return;
        var values = values(session, platformOf(session));
        Players.each(this, p -> message(p, "end-broadcast", values));
    }

    /** Take down everyone whose time ran out. */
    void expireTick() {
        long now = now();
        // Iterates over a copy while removing entries from the live map.
        for (var session : List.copyOf(sessions.values())) {
            if (!session.expired(now)) continue;
            // The two-argument remove succeeds only if the map still holds this exact session. A
            // newer goLive that replaced it stays live, and a concurrent end() keeps its single
            // broadcast.
            if (!sessions.remove(session.id(), session)) continue;
            store.deleteSession(session.id());
            var values = values(session, platformOf(session));
            // duration is the planned length, expires minus started, e.g. 3600000 for a session
            // that ran its full hour.
            values.put("duration", settings.time(session.expires() - session.started()));
            var owner = Bukkit.getPlayer(session.id());
            if (owner != null && owner.isOnline()) {
                // The owner's message runs through Scheduler.atEntity for that player, while the
                // end broadcast goes to everyone.
                Scheduler.atEntity(this, owner, () -> message(owner, "expired", values));
            }
            endBroadcast(session);
            if (settings.logToConsole) {
                getLogger().info(session.name() + " is no longer live (ran out after "
                        + settings.time(session.expires() - session.started()) + ").");
            }
        }
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        // Without endOnQuit the session remains until it expires or is ended some other way.
        if (settings.endOnQuit) end(event.getPlayer().getUniqueId());
    }

    // ── Listing ────────────────────────────────────────────────────────────────────────────────

    /** The streams that are actually live now - expiry measured against the clock, not the ticker. */
    List<Session> live() {
        // Excludes sessions past expiry that expireTick has not removed yet, and sorts the rest by
        // start time, oldest first.
        long now = now();
        var list = new ArrayList<Session>();
        for (var session : sessions.values()) {
            if (!session.expired(now)) list.add(session);
        }
        list.sort(Comparator.comparingLong(Session::started));
        return list;
    }

    void listTo(CommandSender to) {
        var live = live();
        if (live.isEmpty()) {
            message(to, "list-empty");
            return;
        }
        message(to, "list-header", Map.of("count", String.valueOf(live.size())));
        // Clickable only for a player with rich text available; the console gets the URL appended
        // in grey instead.
        boolean clickable = Text.rich() && to instanceof Player;
        for (var session : live) {
            var values = values(session, platformOf(session));
            // Render here rather than through message() - the hover needs the same tokens.
            String line = render(text(session.title().isEmpty() ? "list-entry-no-title" : "list-entry", ""),
                    values, null);
            // A template that renders empty skips that session.
            if (line.isEmpty()) continue;
            if (clickable) {
                LiveChat.link((Player) to, line, session.url(),
                        render(text("list-hover", ""), values, null));
            } else {
                // A player without rich text gets the line without the URL.
                to.sendMessage(line + (to instanceof Player ? "" : " \u00A77" + session.url()));
            }
        }
    }

    // ── Discord ────────────────────────────────────────────────────────────────────────────────

    private void postDiscord(Session session, Platform platform) {
        // Local copies, since reload can swap both.
        var hook = webhook;
        var config = settings.discord;
        // Nothing is posted unless a hook exists and the current Discord config is active.
        if (hook == null || !config.active()) return;
        // Discord markdown escaped in the player-written values; the webhook username takes the plain name.
        var values = new LinkedHashMap<String, String>();
        // The player name and title are escaped for Discord markdown and the platform name is
        // stripped of colour codes. URL and link go in as they are.
        values.put("player", Webhook.escape(session.name()));
        values.put("platform", Text.strip(platform.name()));
        values.put("platform_id", platform.id());
        values.put("url", session.url());
        values.put("link", session.display());
        values.put("title", Webhook.escape(Text.strip(session.title())));
        // A copy of values with the unescaped name, used only for the webhook username.
        var plain = new LinkedHashMap<String, String>(values);
        plain.put("player", session.name());

        hook.post(Webhook.payload(
                Text.apply(config.username(), plain),
                config.avatarUrl(),
                Text.apply(config.content(), values),
                config.embed(),
                Text.apply(config.embedTitle(), values),
                Text.apply(config.embedDescription(), values),
                Text.apply(config.embedFooter(), values),
                session.url(),
                platform.discordColor(),
                Instant.ofEpochMilli(session.started()).toString()));
    }

    Webhook webhook() {
        // Null while Discord is off.
        return webhook;
    }

    // ── PlaceholderAPI ─────────────────────────────────────────────────────────────────────────

    @Override
    protected String papi(Player player, String text) {
        // Text is returned untouched while PlaceholderAPI is off or after it has failed.
        if (!papiActive) return text;
        try {
            return Papi.apply(player, text);
        } catch (Throwable t) {
            // PAPI failing: stop using it, say so once, and keep sending announcements without it.
            papiActive = false;
            // A later failure cannot repeat the warning until reload clears the flag.
            if (!warnedPapi) {
                warnedPapi = true;
                getLogger().warning("PlaceholderAPI failed on an announcement: " + t
                        + " - announcements go out without other plugins' placeholders now.");
            }
            return text;
        }
    }

    /** Answers for {@code %sklive_...%}; {@code null} for an unknown placeholder. */
    String placeholder(OfflinePlayer player, String params) {
        // Keys are lowercased with Locale.ROOT, so "COUNT" equals "count". Null params become an
        // empty key, which ends at the default branch and returns null.
        String key = params == null ? "" : params.toLowerCase(Locale.ROOT);
        var settings = this.settings;

        // count, names and count_ are server-wide and are answered before any player is looked up.
        // They use live(), so unswept expired sessions are not counted.
        if (key.equals("count")) return String.valueOf(live().size());
        if (key.equals("names")) {
            var names = new ArrayList<String>();
            for (var session : live()) names.add(session.name());
            return String.join(", ", names);
        }
        if (key.startsWith("count_")) {
            var platform = settings.platform(key.substring("count_".length()));
            // An unknown platform answers null, so PlaceholderAPI leaves the placeholder text as
            // it is.
            if (platform == null) return null;
            int count = 0;
            for (var session : live()) {
                // Matched by platform id, not display name.
                if (session.platform().equals(platform.id())) count++;
            }
            return String.valueOf(count);
        }

        // An offline player is still looked up by UUID; a session already past its expiry counts
        // as not live.
        Session session = player == null ? null : sessions.get(player.getUniqueId());
        if (session != null && session.expired(now())) session = null;
        var platform = session == null ? null : platformOf(session);

        return switch (key) {
            case "tag" -> {
                if (session == null) yield "";
                var values = new LinkedHashMap<String, String>();
                values.put("color", platform == null ? "&f" : platform.color());
                values.put("platform", platform == null ? session.platform() : platform.name());
                // Renders settings.tag with only the color and platform tokens.
                yield Text.chat(Text.apply(settings.tag, values));
            }
            // Yields the text "true" or "false".
            case "live" -> String.valueOf(session != null);
            case "platform" -> session == null ? "" : Text.chat(platform == null ? session.platform() : platform.name());
            case "platform_id" -> session == null ? "" : session.platform();
            // Empty when the platform was removed from the config, unlike platform, which falls
            // back to the id.
            case "color" -> session == null || platform == null ? "" : Text.chat(platform.color());
            case "link" -> session == null ? "" : session.display();
            case "url" -> session == null ? "" : session.url();
            case "title" -> session == null ? "" : Text.chat(session.title());
            case "time" -> session == null ? "" : settings.time(now() - session.started());
            case "left" -> session == null || session.expires() == 0 ? ""
                    : settings.time(session.expires() - now());
            // Any other key yields null.
            default -> null;
        };
    }
}
