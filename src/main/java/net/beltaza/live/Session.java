package net.beltaza.live;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

/**
 * One running stream. {@code platform} is the platform id; {@code expires} 0 means no end.
 */
record Session(UUID id, String name, String platform, String url, String display, String title,
               long started, long expires) {

    boolean expired(long now) {
        return expires > 0 && now >= expires;
    }

    /** The values other than the id, as strings for {@link LiveStore}. */
    Map<String, String> fields() {
        Map<String, String> fields = new LinkedHashMap<>();
        fields.put("name", name);
        fields.put("platform", platform);
        fields.put("url", url);
        fields.put("display", display);
        fields.put("title", title);
        fields.put("started", String.valueOf(started));
        fields.put("expires", String.valueOf(expires));
        return fields;
    }

    /** Built back from stored fields; null when the key is no UUID or a field is missing or no number. */
    static Session from(String key, Map<String, String> fields) {
        try {
            return new Session(UUID.fromString(key), Objects.requireNonNull(fields.get("name")),
                    Objects.requireNonNull(fields.get("platform")), Objects.requireNonNull(fields.get("url")),
                    Objects.requireNonNull(fields.get("display")), fields.getOrDefault("title", ""),
                    Long.parseLong(fields.get("started")), Long.parseLong(fields.get("expires")));
        } catch (IllegalArgumentException | NullPointerException e) {
            return null;
        }
    }
}
