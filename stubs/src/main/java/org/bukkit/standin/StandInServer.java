/*
 * Stand-in for the Minecraft server that loads SKLive (see README): no game, only the host's part.
 * It reads plugin.yml, enables the plug-in with its data folder, binds its commands, sends the quit
 * event, answers permissions and runs the scheduler at 20 ticks a second, all driven by input lines.
 */
package org.bukkit.standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import me.clip.placeholderapi.PlaceholderAPI;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;
import org.yaml.snakeyaml.Yaml;

public final class StandInServer implements Server, PluginManager, BukkitScheduler {

    private final File pluginsFolder;
    private final Consumer<String> out;
    private final Logger logger = Logger.getAnonymousLogger();
    private final Thread primary = Thread.currentThread();
    private final Map<String, PluginCommand> commands = new LinkedHashMap<>();
    /** Permissions whose plugin.yml default is true: every player has them. */
    final Set<String> defaults = new HashSet<>();
    private final Map<String, StandInPlayer> players = new LinkedHashMap<>();
    private final List<Listener> listeners = new ArrayList<>();
    private final Queue<Task> tasks = new ConcurrentLinkedQueue<>();
    private final JavaPlugin placeholderApi;
    private final CommandSender console = new CommandSender() {
        @Override
        public void sendMessage(String message) {
            print("console> " + message);
        }

        @Override
        public boolean hasPermission(String permission) {
            return true;
        }

        @Override
        public String getName() {
            return "CONSOLE";
        }
    };
    private JavaPlugin plugin;
    private boolean enabled;
    private volatile long tick;

    /** A server whose plug-ins keep their folders in pluginsFolder; all it prints goes to out. */
    public StandInServer(File pluginsFolder, boolean withPlaceholderApi, Consumer<String> out) {
        this.pluginsFolder = pluginsFolder;
        this.out = out;
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                print("[" + record.getLevel() + "] " + record.getMessage());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        Bukkit.setServer(this);
        placeholderApi = withPlaceholderApi ? new JavaPlugin() { } : null;
        if (placeholderApi != null) {
            placeholderApi.init(this, new PluginDescriptionFile("PlaceholderAPI", "stand-in", null),
                    new File(pluginsFolder, "PlaceholderAPI"));
        }
    }

    /** Loads the plug-in that plugin.yml on the class path names, binds its commands and enables it. */
    @SuppressWarnings("unchecked")
    public JavaPlugin start() throws Exception {
        Map<String, Object> yml;
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("plugin.yml")) {
            yml = new Yaml().load(in);
        }
        var description = new PluginDescriptionFile((String) yml.get("name"),
                String.valueOf(yml.get("version")), (String) yml.get("main"));
        plugin = (JavaPlugin) Class.forName(description.getMain()).getDeclaredConstructor().newInstance();
        plugin.init(this, description, new File(pluginsFolder, description.getName()));
        // Only each command's name is bound, matched in any case; unlike Bukkit, its aliases and
        // plugin-prefixed form are not bound, and nothing else in its plugin.yml entry is read.
        for (Object name : ((Map<Object, Object>) yml.get("commands")).keySet()) {
            commands.put(name.toString().toLowerCase(Locale.ROOT), new PluginCommand(name.toString(), plugin));
        }
        ((Map<Object, Object>) yml.get("permissions")).forEach((name, permission) -> {
            // Only a default of true is read; unlike Bukkit, a default of not op gives non-ops
            // nothing here, and child permissions are not expanded.
            if (permission instanceof Map<?, ?> map && Boolean.TRUE.equals(map.get("default"))) {
                defaults.add(name.toString());
            }
        });
        enabled = true;
        plugin.onEnable();
        return plugin;
    }

    /**
     * One input line: {@code join NAME [op]}, {@code quit NAME}, {@code NAME /command args},
     * {@code tab NAME /command args}, {@code papi NAME text} or {@code stop}. False after stop.
     */
    public boolean handle(String line) {
        String[] words = line.split(" ", 2);
        String rest = words.length > 1 ? words[1] : "";
        String[] more = rest.split(" ", 2);
        String text = more.length > 1 ? more[1] : "";
        switch (words[0]) {
            case "stop" -> {
                stop();
                return false;
            }
            case "join" -> {
                var player = new StandInPlayer(this, more[0], text.equals("op"));
                players.put(more[0].toLowerCase(Locale.ROOT), player);
                print(player.getName() + " joined the game");
            }
            case "quit" -> {
                var player = players.get(more[0].toLowerCase(Locale.ROOT));
                if (player == null) {
                    print("No player " + more[0] + " is online.");
                    return true;
                }
                fire(new PlayerQuitEvent(player));
                players.remove(more[0].toLowerCase(Locale.ROOT));
                player.online = false;
                print(player.getName() + " left the game");
            }
            case "tab" -> command(more[0], text, true);
            case "papi" -> {
                var player = players.get(more[0].toLowerCase(Locale.ROOT));
                print(more[0] + " papi: " + (player == null ? "no such player" : PlaceholderAPI.setPlaceholders(player, text)));
            }
            default -> command(words[0], rest, false);
        }
        return true;
    }

    private void command(String senderName, String typed, boolean tab) {
        CommandSender sender = senderName.equalsIgnoreCase("console") ? console
                : players.get(senderName.toLowerCase(Locale.ROOT));
        String[] parts = (typed.startsWith("/") ? typed.substring(1) : typed).split(" ", -1);
        PluginCommand command = getPluginCommand(parts[0]);
        if (sender == null || command == null || !enabled) {
            print(sender == null ? "No player " + senderName + " is online." : "Unknown command /" + parts[0]);
            return;
        }
        String[] args = Arrays.copyOfRange(parts, 1, parts.length);
        try {
            if (tab) {
                print(senderName + " tab: " + String.join(", ", command.tabComplete(sender, parts[0], args)));
            } else {
                command.execute(sender, parts[0], args);
            }
        } catch (RuntimeException e) {
            print("Error in /" + parts[0] + ": " + e);
            e.printStackTrace();
        }
    }

    private void fire(Object event) {
        for (Listener listener : List.copyOf(listeners)) {
            // Unlike Bukkit, only public methods are found, and EventPriority and ignoreCancelled
            // are not honoured, so handlers run in listener registration order.
            for (Method method : listener.getClass().getMethods()) {
                if (method.isAnnotationPresent(EventHandler.class) && method.getParameterCount() == 1
                        && method.getParameterTypes()[0].isInstance(event)) {
                    try {
                        method.invoke(listener, event);
                    } catch (ReflectiveOperationException e) {
                        print("Error in " + method.getName() + ": " + e.getCause());
                    }
                }
            }
        }
    }

    /** Runs the scheduler for that many ticks, at once. */
    public void tick(long ticks) {
        for (long i = 0; i < ticks; i++) {
            tick++;
            for (Task task : tasks) {
                if (task.cancelled) {
                    tasks.remove(task);
                } else if (task.next <= tick) {
                    if (task.period > 0) {
                        task.next += task.period;
                    } else {
                        tasks.remove(task);
                    }
                    try {
                        task.run.run();
                    } catch (RuntimeException e) {
                        print("Error in a scheduled task: " + e);
                    }
                }
            }
        }
    }

    /** Disables the plug-in. */
    public void stop() {
        disablePlugin(plugin);
    }

    public JavaPlugin plugin() {
        return plugin;
    }

    void print(String line) {
        out.accept(line);
    }

    @Override
    public Logger getLogger() {
        return logger;
    }

    @Override
    public PluginManager getPluginManager() {
        return this;
    }

    @Override
    public BukkitScheduler getScheduler() {
        return this;
    }

    @Override
    public PluginCommand getPluginCommand(String name) {
        return commands.get(name.toLowerCase(Locale.ROOT));
    }

    @Override
    public Player getPlayer(UUID id) {
        for (Player player : players.values()) {
            if (player.getUniqueId().equals(id)) {
                return player;
            }
        }
        return null;
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        return List.copyOf(players.values());
    }

    @Override
    public boolean isPrimaryThread() {
        return Thread.currentThread() == primary;
    }

    @Override
    public void registerEvents(Listener listener, Plugin owner) {
        // The owner is ignored; unlike Bukkit, which refuses a plug-in that is not enabled, any
        // listener is added, and disabling the plug-in drops them all.
        listeners.add(listener);
    }

    @Override
    public Plugin getPlugin(String name) {
        for (JavaPlugin candidate : Arrays.asList(plugin, placeholderApi)) {
            if (candidate != null && candidate.getName().equals(name)) {
                return candidate;
            }
        }
        return null;
    }

    @Override
    public void disablePlugin(Plugin target) {
        if (target == plugin && enabled) {
            enabled = false;
            plugin.onDisable();
            listeners.clear();
            tasks.clear();
            print(plugin.getName() + " disabled");
        }
    }

    @Override
    public BukkitTask runTask(Plugin owner, Runnable task) {
        return runTaskTimer(owner, task, 0, 0);
    }

    @Override
    public BukkitTask runTaskTimer(Plugin owner, Runnable run, long delay, long period) {
        // The owner is ignored, so a task is accepted even from a plug-in that is not enabled,
        // which Bukkit refuses.
        Task task = new Task(run, tick + Math.max(1, delay), period);
        tasks.add(task);
        return task;
    }

    private static final class Task implements BukkitTask {
        final Runnable run;
        final long period;
        long next;
        volatile boolean cancelled;

        Task(Runnable run, long next, long period) {
            this.run = run;
            this.next = next;
            this.period = period;
        }

        @Override
        public void cancel() {
            cancelled = true;
        }
    }

    /** Starts the plug-in in run/plugins and reads input lines until stop or the end of input. */
    public static void main(String[] args) throws Exception {
        var server = new StandInServer(new File("run/plugins"), !"off".equals(System.getProperty("papi")),
                System.out::println);
        BlockingQueue<String> input = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (var in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) {
                    input.add(line);
                }
            } catch (Exception e) {
                System.err.println("Input ended: " + e);
            }
            input.add("stop");
        }, "Input");
        reader.setDaemon(true);
        reader.start();
        server.start();
        long nextTick = System.nanoTime();
        while (true) {
            String line = input.poll(Math.max(0, nextTick - System.nanoTime()), TimeUnit.NANOSECONDS);
            if (line == null) {
                server.tick(1);
                nextTick += 50_000_000L;
            } else if (!line.isBlank() && !server.handle(line)) {
                return;
            }
        }
    }
}
