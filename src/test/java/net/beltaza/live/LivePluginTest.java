/*
 * Checks each job of the plugin from the outside. Every test gets a new Host in its own temporary
 * folder, types commands as players or as the console, and checks the lines each receiver gets;
 * the § codes are the colours players see, and the bracketed markers stand for clickable, hover
 * and sound output. The Host clock starts at real time, and tests move it forward or back to reach
 * cooldowns and expiry. Tests that need a restart stop the Host and build a new one on the same
 * folder.
 */
package net.beltaza.live;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import com.sun.net.httpserver.HttpServer;
import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.OfflinePlayer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Each job of SKLive as players and the console use it in the stand-in server. */
class LivePluginTest {

    /** The bundled prefix, as players see it. */
    private static final String P = "§8[§5Live§8] §7";

    /**
     * A new folder for each test, so settings and saved data never carry over from one test to the
     * next.
     */
    @TempDir
    File dir;
    /**
     * Some tests replace it with a new Host to simulate a restart, and stop() then shuts down
     * whichever Host is current.
     */
    private Host host;

    @BeforeEach
    void start() throws Exception {
        host = new Host(dir, true);
    }

    @AfterEach
    void stop() {
        host.run("stop");
    }

    /**
     * split with limit -1 keeps trailing empty parts, so a match at the very end still counts:
     * 'xAyA' split on 'A' gives three parts, so the result is 2.
     */
    private static int count(String out, String part) {
        return out.split(Pattern.quote(part), -1).length - 1;
    }

    @Test
    void startBindsCommandsAndPlaceholdersAndStopSavesAndUnhooks() throws Exception {
        assertTrue(new File(dir, "SKLive/settings.yml").isFile());
        // Before Alex goes live his %sklive_live% is false, and a plain player also sees the help
        // line for ending his own stream.
        String out = host.run("join Alex", "console /streams", "console /sklive", "Alex /live",
                "papi Alex %sklive_live%", "Alex /live twitch https://twitch.tv/alex");
        assertTrue(out.contains("console> " + P + "§7Nobody is live right now."), out);
        assertTrue(out.contains("console> " + P + "§fSKLive §71.0.0"), out);
        assertTrue(out.contains("Alex> " + P + "§f/live end §7- end your stream"), out);
        assertTrue(out.contains("Alex papi: false"), out);

        // After stop the placeholder comes back as typed, so the expansion is gone, and both the
        // stream and the cooldown are on disk.
        out = host.run("stop", "papi Alex %sklive_live%");
        assertTrue(out.contains("Alex papi: %sklive_live%"), out);
        assertTrue(Files.readString(new File(dir, "SKLive/data/sessions.yml").toPath()).contains("twitch.tv/alex"));
        assertTrue(new File(dir, "SKLive/data/cooldowns.yml").isFile());

        // A second Host in a sub-folder without PlaceholderAPI: the plugin still starts, and the
        // placeholder stays as typed.
        host = new Host(new File(dir, "without"), false);
        assertTrue(host.run("join Alex", "papi Alex %sklive_live%").contains("Alex papi: %sklive_live%"));
    }

    @Test
    void goingLiveAnnouncesToEveryoneAndConfirms() {
        String out = host.run("join Alex", "join Sam", "Alex /live twitch https://twitch.tv/alex Building a castle");
        for (String who : List.of("Alex", "Sam")) {
            // The streamer and the other player both get the headline, the title line and the
            // sound.
            assertTrue(out.contains(who + "> §5§lTwitch §8» §fAlex §7is live now! [link https://twitch.tv/alex]"
                    + " [hover §7Watch §fAlex §7on §5Twitch]"), out);
            assertTrue(out.contains(who + "> §8» §fBuilding a castle [link https://twitch.tv/alex]"), out);
            assertTrue(out.contains(who + "> [sound] minecraft:block.note_block.pling"), out);
        }
        // 'for 4h' is the default 240-minute duration, shown through Settings.time().
        assertTrue(out.contains("Alex> " + P + "§aYou are live on §5Twitch§a for 4h: §ftwitch.tv/alex§a."), out);
    }

    @Test
    void aBareLinkFindsItsPlatform() {
        // youtu.be is found among the YouTube domains, so no platform id is needed; example.com
        // matches none, and the refusal lists the ids in file order.
        String out = host.run("join Alex", "Alex /live youtu.be/abc123", "Alex /live example.com/alex");
        assertTrue(out.contains("Alex> §c§lYouTube §8» §fAlex §7is live now! [link https://youtu.be/abc123]"), out);
        assertTrue(out.contains("Alex> " + P + "§cThat link belongs to no platform here (twitch, youtube, kick)."), out);
    }

    @Test
    void endingOnesOwnStream() {
        String out = host.run("join Alex", "join Sam", "Alex /live end");
        assertTrue(out.contains("Alex> " + P + "§cYou are not live."), out);

        out = host.run("Alex /live twitch https://twitch.tv/alex", "Alex /live end", "Sam /streams");
        assertTrue(out.contains("Alex> " + P + "§7Your stream has ended."), out);
        // The others are told that the stream ended, and the list is empty again.
        assertTrue(out.contains("Sam> " + P + "§fAlex §7is no longer live on §5Twitch§7."), out);
        assertTrue(out.contains("Sam> " + P + "§7Nobody is live right now."), out);
    }

    @Test
    void endingAnothersStreamTakesAnAdmin() {
        host.run("join Alex", "join Bob", "join Sam op", "Alex /live twitch https://twitch.tv/alex",
                "Bob /live kick https://kick.com/bob");
        String out = host.run("Bob /live end Alex");
        // Without sklive.admin, a player may not end another player's stream.
        assertTrue(out.contains("Bob> " + P + "§cYou lack the permission sklive.admin."), out);

        // Sam is op, and 'alex' matches regardless of case. The console may end streams too:
        // 'stop' ends Bob's stream, so the following 'end Bob' finds him not live, and a missing
        // name gets the usage line.
        out = host.run("Sam /live end alex", "console /live stop Bob", "console /live end Bob", "console /live end");
        assertTrue(out.contains("Sam> " + P + "§7The stream of Alex has ended."), out);
        assertTrue(out.contains("Alex> " + P + "§cSam ended your stream."), out);
        assertTrue(out.contains("console> " + P + "§7The stream of Bob has ended."), out);
        assertTrue(out.contains("Bob> " + P + "§cCONSOLE ended your stream."), out);
        assertTrue(out.contains("console> " + P + "§cBob is not live."), out);
        assertTrue(out.contains("console> " + P + "§cUse /live end <player>."), out);
    }

    @Test
    void listingIsClickableForPlayersAndCarriesTheUrlForTheConsole() {
        String out = host.run("join Alex", "join Sam", "Sam /streams");
        assertTrue(out.contains("Sam> " + P + "§7Nobody is live right now."), out);

        host.run("Alex /live twitch https://twitch.tv/alex Castle", "Sam /live kick https://kick.com/sam");
        // 42_000 ms shows as (42s) in each row.
        host.now += 42_000;
        out = host.run("Sam /streams", "console /live list");
        assertTrue(out.contains("Sam> " + P + "§fLive now (2):"), out);
        assertTrue(out.contains("Sam> §8- §5Twitch §fAlex §7Castle §8(42s) [link https://twitch.tv/alex]"
                + " [hover §7Watch §ftwitch.tv/alex"), out);
        assertTrue(out.contains("Sam> §8- §aKick §fSam §8(42s) [link https://kick.com/sam]"), out);
        // The console cannot click, so its row carries the URL as text.
        assertTrue(out.contains("console> §8- §5Twitch §fAlex §7Castle §8(42s) §7https://twitch.tv/alex"), out);
    }

    @Test
    void helpShowsUsageOwnStreamAndTheAdminPartToOpsOnly() {
        String out = host.run("join Alex", "join Sam op", "Alex /live");
        assertTrue(out.contains("Alex> " + P + "§f/live <platform> <link> [title] §7- announce your stream"
                + " (twitch, youtube, kick)"), out);
        // A player who is not live sees neither the own-stream line nor the admin line.
        assertFalse(out.contains("You are live") || out.contains("end someone's stream"), out);

        host.run("Alex /live twitch https://twitch.tv/alex");
        // 65_000 ms shows as 'for 1m 5s'; only the op Sam sees the admin line.
        host.now += 65_000;
        out = host.run("Alex /live help", "Sam /live");
        assertTrue(out.contains("Alex> " + P + "§aYou are live on §5Twitch§a: §ftwitch.tv/alex §7(for 1m 5s)"), out);
        assertFalse(out.contains("Alex> " + P + "§f/live end <player>"), out);
        assertTrue(out.contains("Sam> " + P + "§f/live end <player> §7- end someone's stream"), out);
    }

    @Test
    void skliveShowsVersionPlatformsCountAndDiscord() {
        String out = host.run("join Alex", "Alex /live twitch https://twitch.tv/alex", "Alex /sklive");
        assertTrue(out.contains("Alex> " + P + "§fSKLive §71.0.0"), out);
        assertTrue(out.contains("Alex> " + P + "§7Platforms: §ftwitch, youtube, kick"), out);
        assertTrue(out.contains("Alex> " + P + "§7Live: §f1"), out);
        assertTrue(out.contains("Alex> " + P + "§7Discord: §foff"), out);
    }

    @Test
    void reloadTakesAChangedSettingsFile() throws Exception {
        host.run("join Alex", "join Sam");
        // Removes the kick platform and one message and changes the prefix, all in the file only;
        // nothing takes effect until the reload.
        host.set("platforms.kick", null).set("prefix", "&e[TV] ").set("messages.list-empty", null);
        String out = host.run("Alex /sklive reload", "console /sklive reload");
        assertTrue(out.contains("Alex> " + P + "§cYou lack the permission sklive.admin."), out);
        // The reload answer already uses the new prefix, and 2 platforms are left.
        assertTrue(out.contains("console> §e[TV] §aReloaded: 2 platform(s), 0 live."), out);

        // A platform removed stays removed; a message removed comes from the bundled file.
        out = host.run("Alex /live kick https://kick.com/alex", "Alex /streams");
        assertTrue(out.contains("Alex> §e[TV] §cThere is no platform 'kick'. Use one of: twitch, youtube"), out);
        assertTrue(out.contains("Alex> §e[TV] §7Nobody is live right now."), out);
    }

    @Test
    void tabCompletion() {
        host.run("join Alex", "join Sam op", "Alex /live twitch https://twitch.tv/alex");
        String out = host.run("tab Alex /live ", "tab Alex /live K", "tab Alex /live kick ", "tab Sam /live end ",
                "tab Alex /live end ", "tab Sam /sklive ", "tab Alex /sklive ");
        // Suggestions are the platform ids followed by end and list. 'K' matches kick regardless
        // of case, and a platform is followed by its example link. /live end offers live player
        // names only to the op Sam, and reload is offered only to ops.
        assertEquals(List.of("Alex tab: twitch, youtube, kick, end, list", "Alex tab: kick",
                "Alex tab: https://kick.com/yourname", "Sam tab: Alex", "Alex tab: ", "Sam tab: reload",
                "Alex tab: "), List.of(out.split("\n")));
    }

    @Test
    void quittingEndsTheStreamUnlessEndOnQuitIsOff() throws Exception {
        host.run("join Alex", "join Sam", "Alex /live twitch https://twitch.tv/alex");
        String out = host.run("quit Alex", "Sam /streams");
        assertTrue(out.contains("Sam> " + P + "§fAlex §7is no longer live on §5Twitch§7."), out);
        assertTrue(out.contains("Sam> " + P + "§7Nobody is live right now."), out);

        // With end-on-quit turned off by the reload, Bob's stream stays listed after he quits.
        host.set("end-on-quit", false).run("console /sklive reload", "join Bob", "Bob /live twitch https://twitch.tv/bob");
        out = host.run("quit Bob", "Sam /streams");
        assertFalse(out.contains("no longer live"), out);
        assertTrue(out.contains("Sam> §8- §5Twitch §fBob"), out);
    }

    @Test
    void aStreamRunsOutAfterItsDuration() {
        host.run("join Alex", "join Sam", "Alex /live twitch https://twitch.tv/alex");
        // 4h is exactly the default duration, and Session.expired() is true as soon as now reaches
        // expires.
        host.now += 4 * 3_600_000L;
        // Past its end, it is hidden before the sweep takes it down.
        assertTrue(host.run("papi Sam %sklive_count%").contains("Sam papi: 0"));

        // 200 ticks give the sweep time to run, and it tells both the streamer and the others.
        String out = host.tick(200);
        assertTrue(out.contains("Alex> " + P + "§7Your stream ran out after 4h."), out);
        assertTrue(out.contains("Sam> " + P + "§fAlex §7is no longer live on §5Twitch§7."), out);
        assertTrue(host.run("Sam /streams").contains("Nobody is live"));
    }

    @Test
    void streamsAndCooldownsSurviveARestart() throws Exception {
        // then is when Alex, Bob and Dan go live; Dan ends at once, so only his cooldown remains.
        long then = host.now;
        host.run("join Alex", "join Bob", "join Carol", "join Dan", "Alex /live twitch https://twitch.tv/alex Castle",
                "Bob /live kick https://kick.com/bob", "Dan /live twitch https://twitch.tv/dan", "Dan /live end");
        // Carol's stream starts 5h before then, so with the 4h duration it has run out by the time
        // the clock returns to then.
        host.now -= 5 * 3_600_000L;
        host.run("Carol /live youtube https://youtube.com/@carol", "stop");
        // With kick removed from the settings, Bob's saved kick stream is not restored on the next
        // start.
        host.set("platforms.kick", null);

        host = new Host(dir, true);
        host.now = then;
        String out = host.run("join Alex", "Alex /streams", "Alex /live twitch https://twitch.tv/alex");
        assertTrue(out.contains("Alex> §8- §5Twitch §fAlex §7Castle"), out);
        assertFalse(out.contains("Bob") || out.contains("Carol") || out.contains("Dan"), out);
        // Alex's cooldown survived the restart: at the same instant the full 300 s remain, shown
        // as 5m.
        assertTrue(out.contains("Alex> " + P + "§cYou can announce again in 5m."), out);

        // A stream that ends while the store shuts down stays ended, though older saves are still queued.
        var store = new LiveStore(new File(dir, "closing"), Logger.getGlobal());
        var bob = new Session(UUID.randomUUID(), "Bob", "twitch", "https://twitch.tv/bob", "Twitch", "", 0, 0);
        for (int i = 0; i < 200; i++) store.saveSession(bob);
        var writer = LiveStore.class.getDeclaredField("writer");
        writer.setAccessible(true);
        ((ExecutorService) writer.get(store)).shutdown();
        store.deleteSession(bob.id());
        store.close();
        // A new store over the same folder must load no session.
        assertTrue(new LiveStore(new File(dir, "closing"), Logger.getGlobal()).loadSessions().isEmpty());
    }

    @Test
    void placeholdersAnswerThroughPlaceholderApi() {
        host.run("join Alex", "join Sam", "Alex /live twitch https://twitch.tv/alex Castle");
        String out = host.run("papi Alex %sklive_live% %sklive_platform% %sklive_link% %sklive_title% %sklive_tag%"
                + " %sklive_count% %sklive_names% %sklive_count_TWITCH% %sklive_count_kick% %sklive_nope%",
                "papi Sam %sklive_live%|%sklive_link%|");
        // %sklive_count_TWITCH% matches the id regardless of case, kick counts 0, and the unknown
        // %sklive_nope% stays as typed.
        assertTrue(out.contains("Alex papi: true Twitch twitch.tv/alex Castle §5[Twitch] 1 Alex 1 0 %sklive_nope%"), out);
        // For a player who is not live, the link is empty.
        assertTrue(out.contains("Sam papi: false||"), out);
    }

    @Test
    void otherPluginsPlaceholdersInAnnouncementsFollowTheSwitch() throws Exception {
        var other = new PlaceholderExpansion() {
            @Override
            public String getIdentifier() {
                return "server";
            }

            @Override
            public String getAuthor() {
                return "test";
            }

            @Override
            public String getVersion() {
                return "1";
            }

            @Override
            public String onRequest(OfflinePlayer player, String params) {
                // Answers only %server_name%, using the name of the player it is asked for.
                return params.equals("name") ? "Lobby of " + player.getName() : null;
            }
        };
        assertTrue(other.register());
        try {
            host.set("announcement.chat.lines", List.of("%player% is live on %server_name%"))
                    .run("console /sklive reload", "join Alex", "join Sam op");
            String out = host.run("Alex /live twitch https://twitch.tv/alex");
            // %server_name% is resolved for the announcing player, so Sam sees 'Lobby of Alex'.
            assertTrue(out.contains("Sam> §fAlex is live on Lobby of Alex [link"), out);

            host.set("placeholderapi", false).run("console /sklive reload");
            // After placeholderapi is set to false and the settings are reloaded, the other
            // plugin's placeholder is left as typed.
            assertTrue(host.run("Sam /live twitch https://twitch.tv/sam")
                    .contains("Alex> §fSam is live on %server_name% [link"));
        } finally {
            // Unregistered in finally so the expansion cannot affect later tests.
            other.unregister();
        }
    }

    @Test
    void discordGetsThePostAndSkliveCountsIt() throws Exception {
        BlockingQueue<String> bodies = new LinkedBlockingQueue<>();
        AtomicInteger status = new AtomicInteger(204);
        // Port 0 lets the system pick a free port, which getAddress() reads back for the webhook
        // URL.
        HttpServer receiver = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        receiver.createContext("/hook", exchange -> {
            bodies.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // -1 means no response body; status starts at 204 and is switched to 500 below.
            exchange.sendResponseHeaders(status.get(), -1);
            exchange.close();
        });
        receiver.start();
        try {
            // min-gap-seconds 0 removes the wait between posts, so both announcements go out
            // without delay.
            host.set("discord.enabled", true).set("discord.min-gap-seconds", 0)
                    .set("discord.webhook-url", "http://127.0.0.1:" + receiver.getAddress().getPort() + "/hook")
                    .run("console /sklive reload", "join Alex", "join Sam op",
                            "Alex /live twitch https://twitch.tv/alex Hello_world");
            String body = bodies.poll(10, TimeUnit.SECONDS);
            assertNotNull(body);
            for (String part : List.of("\"username\":\"SKLive\"", "**Alex** is live on Twitch!",
                    "\"title\":\"Alex is live on Twitch\"", "Hello\\\\_world", "\"url\":\"https://twitch.tv/alex\"",
                    "\"color\":" + 0x9146ff)) {
                assertTrue(body.contains(part), body);
            }
            // The counters change on the sender thread, so the test waits for them instead of
            // checking at once.
            Host.await(() -> host.plugin.webhook().delivered.get() == 1);
            assertTrue(host.run("Sam /sklive").contains("Discord: §fon (1 sent, 0 dropped, 0 waiting)"));

            status.set(500);
            host.run("Sam /live twitch https://twitch.tv/sam");
            assertNotNull(bodies.poll(10, TimeUnit.SECONDS));
            // A 500 answer still reaches the receiver but counts as dropped. The warning is
            // printed from the sender thread, so printed() is read instead of run().
            Host.await(() -> host.plugin.webhook().dropped.get() == 1);
            assertTrue(host.printed().contains("[WARNING] Discord answered 500"), host.printed());
        } finally {
            receiver.stop(0);
        }
    }

    // ── The rules the jobs rest on ──────────────────────────────────────────────────────────────

    @Test
    void linksThatAreRefused() {
        // Each line tests one rule. 120 extra characters make the link too long, ftp is not https,
        // twitch.tv.example.com is not on twitch.tv, and a bare domain names no channel. A user
        // part and a port are each refused with the general message.
        String out = host.run("join Alex",
                "Alex /live twitch https://twitch.tv/" + "a".repeat(120),
                "Alex /live twitch ftp://twitch.tv/alex",
                "Alex /live twitch https://twitch.tv.example.com/alex",
                "Alex /live twitch https://www.twitch.tv/",
                "Alex /live twitch https://alex@twitch.tv/alex",
                "Alex /live twitch https://twitch.tv:8080/alex",
                "Alex /streams");
        assertTrue(out.contains("Alex> " + P + "§cThat link is longer than 120 characters."), out);
        assertTrue(out.contains("Alex> " + P + "§cOnly https links can be announced."), out);
        assertTrue(out.contains("Alex> " + P + "§cThat link is not on twitch.tv."), out);
        assertTrue(out.contains("Alex> " + P + "§cThat link names no channel - like §fhttps://twitch.tv/yourname"), out);
        assertEquals(2, count(out, "That is not a link that can be announced"), out);
        assertTrue(out.contains("Nobody is live"), out);
    }

    @Test
    void titlesThatAreRefusedAndColoursOnlyWithPermission() {
        host.run("join Alex", "join Sam op");
        // The visible text alone is 61 characters, over the limit of 60; a domain and an IPv4
        // address are each refused as addresses.
        String out = host.run("Alex /live twitch https://twitch.tv/alex " + "&a".repeat(10) + "x".repeat(61),
                "Alex /live twitch https://twitch.tv/alex see my shop at example.com",
                "Alex /live twitch https://twitch.tv/alex join 10.0.0.1 now");
        assertTrue(out.contains("Alex> " + P + "§cThe title is longer than 60 characters."), out);
        assertEquals(2, count(out, "The title may not hold an address"), out);

        // Alex's colour codes are stripped, while the op Sam gets &#FF0055 turned into its
        // lower-case § form.
        out = host.run("Alex /live twitch https://twitch.tv/alex &aGreen &lcastle",
                "Sam /live twitch https://twitch.tv/sam &#FF0055Red");
        assertTrue(out.contains("Sam> §8» §fGreen castle [link https://twitch.tv/alex]"), out);
        assertTrue(out.contains("Alex> §8» §x§f§f§0§0§5§5Red [link https://twitch.tv/sam]"), out);
    }

    @Test
    void theCooldownAndItsBypass() {
        host.run("join Alex", "join Sam op", "Alex /live twitch https://twitch.tv/alex", "Alex /live end");
        host.now += 60_000;
        // 60 s after going live, 300_000 - 60_000 = 240_000 ms remain, shown as 4m.
        assertTrue(host.run("Alex /live twitch https://twitch.tv/alex")
                .contains("Alex> " + P + "§cYou can announce again in 4m."));
        // Now 300 s have passed, the whole cooldown.
        host.now += 240_000;
        assertTrue(host.run("Alex /live twitch https://twitch.tv/alex").contains("Alex> " + P + "§aYou are live"));

        String out = host.run("Sam /live twitch https://twitch.tv/sam", "Sam /live kick https://kick.com/sam");
        // As op, Sam skips the cooldown and announces twice in a row.
        assertEquals(2, count(out, "Sam> " + P + "§aYou are live"), out);
    }

    @Test
    void aPlatformsOwnPermission() throws Exception {
        // The platform's own permission hides kick from Alex's help line and blocks him, while the
        // op Sam may still use it.
        host.set("platforms.kick.permission", "sklive.platform.kick").run("console /sklive reload");
        String out = host.run("join Alex", "join Sam op", "Alex /live kick https://kick.com/alex", "Alex /live",
                "Sam /live kick https://kick.com/sam");
        assertTrue(out.contains("Alex> " + P + "§cYou lack the permission sklive.platform.kick."), out);
        assertTrue(out.contains("announce your stream (twitch, youtube)"), out);
        assertTrue(out.contains("Sam> " + P + "§aYou are live on §aKick"), out);
    }

    @Test
    void unknownPlatformMissingLinkAndTheConsole() {
        // An unknown id, a missing link and the console each get their own refusal.
        String out = host.run("join Alex", "Alex /live vimeo", "Alex /live twitch",
                "console /live twitch https://twitch.tv/alex");
        assertTrue(out.contains("Alex> " + P + "§cThere is no platform 'vimeo'. Use one of: twitch, youtube, kick"), out);
        assertTrue(out.contains("Alex> " + P + "§cAdd your Twitch link, like §fhttps://twitch.tv/yourname"), out);
        assertTrue(out.contains("console> " + P + "§cOnly players can go live."), out);
    }
}
