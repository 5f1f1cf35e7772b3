/*
 * Sends Discord webhook posts away from the caller's thread. post() puts a JSON body into a
 * bounded queue. One daemon thread, started by the constructor, takes the bodies in order, waits
 * until minGapMillis have passed since the previous send ended, and POSTs each body once, counting
 * it as delivered on a 2xx answer and as dropped otherwise. unsent counts the bodies queued or in
 * flight, so close() can wait for them before it interrupts the thread; payload() and escape()
 * build the bodies without an instance.
 */
package net.beltaza.live;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Logger;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

/**
 * The Discord announcement: bodies wait in a queue and one daemon thread posts them in order, at
 * least minGapMillis apart.
 */
final class Webhook {

    /** The {@code discord:} section; active when enabled and webhook-url is an http(s) address. */
    record Config(boolean enabled, URI uri, long minGapMillis, int maxQueue, String username,
                  String avatarUrl, String content, boolean embed, String embedTitle,
                  String embedDescription, String embedFooter) {

        /**
         * Settings passes a null uri both when Discord is disabled and when the address is
         * refused.
         */
        boolean active() {
            return enabled && uri != null;
        }
    }

    /** Posts that Discord took (2xx). */
    final AtomicLong delivered = new AtomicLong();
    /** Posts refused, failed or not queued. */
    final AtomicLong dropped = new AtomicLong();

    private final URI uri;
    private final long minGapMillis;
    private final Logger log;
    private final String userAgent;
    private final BlockingQueue<String> queue;
    /** Queued plus the one being sent. */
    private final AtomicInteger unsent = new AtomicInteger();
    private final HttpClient client = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();
    private final Thread sender;
    /**
     * Volatile because close() sets it on one thread and post() reads it on others.
     */
    private volatile boolean closed;

    Webhook(URI uri, long minGapMillis, int maxQueue, Logger log, String version) {
        this.uri = uri;
        this.minGapMillis = minGapMillis;
        this.log = log;
        this.userAgent = "SKLive/" + version;
        // When the queue is full, offer() fails at once instead of blocking the caller.
        this.queue = new LinkedBlockingQueue<>(maxQueue);
        this.sender = new Thread(this::run, "SKLive-Discord");
        // As a daemon, the thread does not keep the JVM alive if close() is never called.
        sender.setDaemon(true);
        sender.start();
    }

    /** Queues a body; beyond maxQueue waiting ones it is dropped. */
    void post(String json) {
        if (closed) {
            return;
        }
        // The count goes up before the offer. If it went up after, close() could read 0 between
        // the two steps and stop waiting while this body is still queued.
        unsent.incrementAndGet();
        if (!queue.offer(json)) {
            unsent.decrementAndGet();
            dropped.incrementAndGet();
            log.warning("Discord: too many announcements waiting - this one is dropped.");
        }
    }

    /** The number waiting. */
    int pending() {
        // Counts only the queue, so the body being sent is not included.
        return queue.size();
    }

    private void run() {
        // Starting at 0 makes the first wait negative, so the first body goes out at once.
        long last = 0;
        try {
            while (true) {
                String body = queue.take();
                // The gap runs from the end of the last send: with a gap of 2000 and the last send
                // ending at t=10_000, a body taken at t=10_500 waits 1500 ms.
                long wait = last + minGapMillis - System.currentTimeMillis();
                if (wait > 0) {
                    Thread.sleep(wait);
                }
                send(body);
                last = System.currentTimeMillis();
                // Lowered only after the send, so close() keeps waiting while a request is in
                // flight.
                unsent.decrementAndGet();
            }
        } catch (InterruptedException e) {
            // close() ends the thread.
        }
    }

    private void send(String body) throws InterruptedException {
        var request = HttpRequest.newBuilder(uri).timeout(Duration.ofSeconds(10))
                .header("Content-Type", "application/json")
                .header("User-Agent", userAgent)
                .POST(HttpRequest.BodyPublishers.ofString(body))
                .build();
        try {
            // The answer body is discarded; 204 / 100 = 2, so 204 counts as delivered.
            int status = client.send(request, HttpResponse.BodyHandlers.discarding()).statusCode();
            if (status / 100 == 2) {
                delivered.incrementAndGet();
                return;
            }
            log.warning("Discord answered " + status + " - the announcement is dropped.");
        } catch (IOException e) {
            log.warning("Discord could not be reached: " + e + " - the announcement is dropped.");
        }
        // Reached on a non-2xx answer and on an IOException; the body is not retried.
        dropped.incrementAndGet();
    }

    /** Takes no more posts, lets the queue drain for at most waitMillis, then ends the thread. */
    void close(long waitMillis) {
        // Set first, so post() ignores new bodies from here on without counting them as dropped.
        closed = true;
        long end = System.currentTimeMillis() + waitMillis;
        try {
            // Polls every 10 ms until every body is sent or waitMillis has passed; with waitMillis
            // 0 it goes straight to stopping the thread.
            while (unsent.get() > 0 && System.currentTimeMillis() < end) {
                Thread.sleep(10);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        // The interrupt ends take(), the gap sleep or a running send, and any bodies still queued
        // stay unsent.
        sender.interrupt();
    }

    /** Discord markdown characters escaped with a backslash. */
    static String escape(String text) {
        // A backslash is put before each backslash, *, _, ~, `, | and >: 'Hello_world' becomes
        // Hello\_world, which JSON then writes as Hello\\_world.
        return text.replaceAll("[\\\\*_~`|>]", "\\\\$0");
    }

    /** The JSON body: the fields that are set, and with embed on, one embed. */
    static String payload(String username, String avatarUrl, String content, boolean embed,
                          String embedTitle, String embedDescription, String embedFooter,
                          String url, int color, String timestamp) {
        // Top-level values that are null or blank are left out rather than sent empty.
        JsonObject body = new JsonObject();
        putIfSet(body, "username", username);
        putIfSet(body, "avatar_url", avatarUrl);
        putIfSet(body, "content", content);
        if (embed) {
            JsonObject card = new JsonObject();
            putIfSet(card, "title", embedTitle);
            putIfSet(card, "description", embedDescription);
            // Unlike the optional text fields, url, color and timestamp always go into the embed.
            card.addProperty("url", url);
            card.addProperty("color", color);
            if (embedFooter != null && !embedFooter.isBlank()) {
                JsonObject footer = new JsonObject();
                footer.addProperty("text", embedFooter);
                card.add("footer", footer);
            }
            card.addProperty("timestamp", timestamp);
            JsonArray embeds = new JsonArray();
            embeds.add(card);
            body.add("embeds", embeds);
        }
        return body.toString();
    }

    private static void putIfSet(JsonObject object, String key, String value) {
        if (value != null && !value.isBlank()) {
            object.addProperty(key, value);
        }
    }
}
