package net.beltaza.live;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.beltaza.live.lib.SKModule;
import net.beltaza.live.lib.config.ConfigFile;
import net.beltaza.live.lib.platform.Startup;
import net.beltaza.live.lib.text.Text;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Shared base: config loading, prefixed messages and the placeholder
 * rendering.
 */
public abstract class LiveBase extends SKModule {

    /**
     * volatile, so a config swapped by reload is seen by readers on other threads.
     */
    private volatile ConfigFile config;

    protected abstract void start() throws Exception;

    protected void stop() {
    }

    @Override
    public final void onEnable() {
        config = new ConfigFile(this, "settings.yml").load(true, "platforms");
        try {
            start();
            // Startup.report runs only after start() has succeeded.
            Startup.report(this);
        } catch (Exception e) {
            getLogger().severe("Startup failed - check plugins/" + getName()
                    + "/" + config.realPath());
            e.printStackTrace();
            // A failed start disables the plugin instead of leaving it half initialised.
            disableSelf();
        }
    }

    @Override
    public final void onDisable() {
        stop();
    }

    protected ConfigFile config() {
        return config;
    }

    protected void reloadConfigFile() {
        config = new ConfigFile(this, "settings.yml").load(true, "platforms");
    }

    protected String prefix() {
        // The prefix is read from the config on every message, so a reload changes it at once.
        String prefix = config.yaml().getString("prefix", "");
        return prefix == null ? "" : prefix;
    }

    /**
     * The variables whose value does NOT belong in the template pipeline:
     * raw chat input may contain % and & - the player and admin names too,
     * for that matter. They are inserted only after colouring and the
     * PAPI sweep.
     */
    static final List<String> RAW_KEYS = List.of(
            "player", "admin", "input", "url", "link",
            "time", "left", "names", "title");

    /** Private-use code points that mark where a raw value goes. */
    static final char MARK_OPEN = '\uE000';
    static final char MARK_CLOSE = '\uE001';

    String render(String template, Map<String, String> values, Player player) {
        if (template == null || template.isEmpty()) {
            return "";
        }
        // The RAW values stay out of the pipeline - they may contain &, %
        // and any other formatting character that must not be eaten.
        Map<String, String> substitution = new LinkedHashMap<>();
        for (Map.Entry<String, String> entry : values.entrySet()) {
            // Only non-raw values go through Text.apply.
            if (!RAW_KEYS.contains(entry.getKey())) {
                substitution.put(entry.getKey(), entry.getValue());
            }
        }
        String rendered = Text.apply(template, substitution);
        // Raw values drop out with private-use markers in their place - they
        // must be neither colored nor PAPI-swept by the later stages.
        for (String key : RAW_KEYS) {
            // Only raw keys that actually have a value get a marker. A placeholder like %time%
            // without a value stays in the text for PAPI.
            if (values.containsKey(key)) {
                rendered = rendered.replace("%" + key + "%",
                        MARK_OPEN + key + MARK_CLOSE);
            }
        }
        // The optional PAPI, if the line itself has a %
        // left in it at all.
        if (player != null && rendered.indexOf('%') >= 0) {
            // message() passes a null player, so PAPI never runs for those messages.
            rendered = papi(player, rendered);
        }
        // The markers are private-use characters, so colouring leaves them intact.
        String colored = Text.chat(rendered);
        // Only now do the raw values drop in - any
        // formatting code among them survives untouched.
        for (String key : RAW_KEYS) {
            String value = values.get(key);
            if (value != null) {
                // Typed input has these markers removed (LiveCommand.strip), so it cannot place a
                // raw value itself.
                colored = colored.replace(MARK_OPEN + key + MARK_CLOSE, value);
            }
        }
        return colored;
    }

    /** Replacement on PlaceholderAPI servers, identity everywhere else. */
    protected String papi(Player player, String text) {
        return text;
    }

    /** Reads a message key, with list or single-string tolerance. */
    List<String> templates(String key) {
        String path = "messages." + key;
        List<String> templates = new ArrayList<>();
        // Null lines become "". A single non-empty string becomes one template.
        if (config.yaml().isList(path)) {
            for (String line : config.yaml().getStringList(path)) {
                templates.add(line == null ? "" : line);
            }
        } else {
            String single = config.yaml().getString(path, "");
            if (single != null && !single.isEmpty()) {
                templates.add(single);
            }
        }
        return templates;
    }

    public void message(CommandSender target, String key, Map<String, String> values) {
        if (target == null) {
            return;
        }
        String prefix = prefix();
        for (String template : templates(key)) {
            // An empty template line is sent as a single space, without prefix or rendering, so it
            // shows as a blank line.
            target.sendMessage(template.isEmpty() ? " " : render(prefix + template, values, null));
        }
    }

    public void message(CommandSender target, String key) {
        message(target, key, Map.of());
    }

    /** The unprefixed message text, with a fallback. */
    String text(String key, String fallback) {
        String value = config.yaml().getString("messages." + key, fallback);
        return value == null ? fallback : value;
    }

}
