package net.beltaza.live;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.standin.StandInServer;

/** SKLive in the stand-in server, in a folder of its own; the clock is the test's. */
final class Host {

    final File folder;
    final StandInServer server;
    final LivePlugin plugin;
    private final List<String> out = new CopyOnWriteArrayList<>();
    volatile long now = System.currentTimeMillis();

    Host(File folder, boolean placeholderApi) throws Exception {
        this.folder = folder;
        server = new StandInServer(folder, placeholderApi, out::add);
        plugin = (LivePlugin) server.start();
        plugin.clock = () -> now;
    }

    /** Runs input lines as typed into the stand-in server; returns all that was printed meanwhile. */
    String run(String... lines) {
        out.clear();
        for (String line : lines) {
            server.handle(line);
        }
        return String.join("\n", out);
    }

    /** All printed since the last run, for what other threads print. */
    String printed() {
        return String.join("\n", out);
    }

    /** Changes settings.yml as an admin would; /sklive reload or a restart reads it. */
    Host set(String path, Object value) throws Exception {
        File file = new File(folder, "SKLive/settings.yml");
        YamlConfiguration yaml = new YamlConfiguration();
        yaml.load(file);
        yaml.set(path, value);
        yaml.save(file);
        return this;
    }

    /** Runs the scheduler for that many ticks; returns what it printed. */
    String tick(long ticks) {
        out.clear();
        server.tick(ticks);
        return printed();
    }

    /** Waits up to 10 s for what another thread does. */
    static void await(BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10_000; !done.getAsBoolean(); Thread.sleep(10)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out");
            }
        }
    }
}
