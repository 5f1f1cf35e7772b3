package net.beltaza.live;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import net.beltaza.live.lib.storage.Storage;
import net.beltaza.live.lib.storage.YamlStorage;

/**
 * What survives a restart: which streams were running and when each player last announced.
 *
 * <p>Without the cooldowns a restart would reset every player's cooldown. Both go through
 * {@link YamlStorage} into {@code data/}.
 */
final class LiveStore {

    private static final String SESSIONS = "sessions";
    private static final String COOLDOWNS = "cooldowns";

    private final Storage storage;
    private final Logger log;

    // Writes run on this single background thread, so starting or ending a stream does not wait
    // for the disk.
    private final ExecutorService writer;

    LiveStore(File folder, Logger log) {
        this.storage = new YamlStorage(new File(folder, "data"));
        this.log = log;
        // A single thread runs the writes in submission order, so a delete queued after a save
        // wins. Being a daemon, it never holds the JVM open.
        this.writer = Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "SKLive-Store"); t.setDaemon(true); return t;
        });
    }

    /** Every stored session, keyed by player UUID. Incomplete entries are skipped with a warning. */
    Map<UUID, Session> loadSessions() {
        var out = new HashMap<UUID, Session>();
        for (var entry : storage.readAll(SESSIONS).entrySet()) {
            var session = Session.from(entry.getKey(), entry.getValue());
            if (session == null) {
                log.warning("data/" + SESSIONS + ".yml: entry " + entry.getKey() + " is incomplete - ignored.");
                continue;
            }
            out.put(session.id(), session);
        }
        return out;
    }

    /** Last-announce timestamps keyed by player UUID. */
    Map<UUID, Long> loadCooldowns() {
        var out = new HashMap<UUID, Long>();
        for (var entry : storage.readAll(COOLDOWNS).entrySet()) {
            try {
                out.put(UUID.fromString(entry.getKey()),
                        Long.parseLong(entry.getValue().getOrDefault("last", "0")));
            } catch (IllegalArgumentException ignored) {
                // Not a player id or not a number - skipped.
            }
        }
        return out;
    }

    void saveSession(Session session) {
        // Key and fields are taken on the calling thread, so the queued write stores the values as
        // they were at the call.
        Map<String, String> fields = session.fields();
        String id = session.id().toString();
        submit(() -> storage.write(SESSIONS, id, fields));
    }

    void deleteSession(UUID id) {
        String key = id.toString();
        submit(() -> storage.delete(SESSIONS, key));
    }

    void saveCooldown(UUID player, long at) {
        String key = player.toString();
        Map<String, String> fields = Map.of("last", String.valueOf(at));
        submit(() -> storage.write(COOLDOWNS, key, fields));
    }

    void deleteCooldown(UUID player) {
        String key = player.toString();
        submit(() -> storage.delete(COOLDOWNS, key));
    }

    /** Hand the write to the writer thread; if it is already gone (post-shutdown), do it inline. */
    private void submit(Runnable write) {
        try {
            writer.execute(() -> {
                try {
                    write.run();
                    // Flushed after every single write, so a crash loses at most the writes still
                    // queued.
                    storage.flush();
                } catch (RuntimeException e) {
                    // Persistence is best-effort: a failed write is logged, not thrown.
                    log.warning("Could not save data/: " + e);
                }
            });
        } catch (RejectedExecutionException e) {
            // The writes queued before this one finish first, so an older save cannot undo a delete.
            try {
                writer.awaitTermination(Long.MAX_VALUE, TimeUnit.MILLISECONDS);
            } catch (InterruptedException ie) {
                Thread.currentThread().interrupt();
            }
            // Synchronized with close(), so an inline write never interleaves with the final flush
            // and close.
            synchronized (this) { write.run(); storage.flush(); }
        }
    }

    /** Drain the queue, write everything out, then close - called on disable. */
    void close() {
        // shutdown() lets queued writes finish but rejects new ones; submit() then runs those on
        // the caller's thread.
        writer.shutdown();
        try {
            // Storage is closed only once the writer thread is done with it.
            while (!writer.awaitTermination(10, TimeUnit.SECONDS)) {
                log.warning("Saving data/ takes longer than 10 s - still waiting for it.");
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        synchronized (this) {
            storage.flush();
            storage.close();
        }
    }
}
