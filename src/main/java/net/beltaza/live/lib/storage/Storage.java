package net.beltaza.live.lib.storage;

import java.util.Map;

/**
 * Named sets of entries, each a key with string fields.
 */
public interface Storage {

    /** Every entry of the set: key to fields. */
    Map<String, Map<String, String>> readAll(String name);

    void write(String name, String key, Map<String, String> fields);

    void delete(String name, String key);

    /** Writes out what changed. */
    void flush();

    /** Flushes and lets go. */
    void close();
}
