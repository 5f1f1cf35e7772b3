package net.beltaza.live.lib.text;

import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Colour codes and %key% templates.
 */
public final class Text {

    private static final Pattern HEX = Pattern.compile("&#([0-9a-fA-F]{6})");
    private static final Pattern CODE = Pattern.compile("&([0-9a-fA-Fk-oK-OrR])");
    private static final Pattern ANY_CODE = Pattern.compile("(?i)[&\u00A7](#[0-9a-f]{6}|[0-9a-fk-orx])");

    private static volatile Boolean rich;

    private Text() {
    }

    /** &amp; colour and format codes and &amp;#rrggbb colours in the § form the server shows. */
    public static String chat(String text) {
        if (text == null) {
            return "";
        }
        String hexed = HEX.matcher(text).replaceAll(found ->
                "\u00A7x" + found.group(1).toLowerCase(Locale.ROOT).replaceAll(".", "\u00A7$0"));
        return CODE.matcher(hexed).replaceAll(found -> "\u00A7" + found.group(1).toLowerCase(Locale.ROOT));
    }

    /** The visible text: colour codes in &amp; or § form, hex ones included, removed. */
    public static String strip(String text) {
        return text == null ? "" : ANY_CODE.matcher(text).replaceAll("");
    }

    /** Each %key% whose key is in values replaced by its value; all else stays as written. */
    public static String apply(String template, Map<String, String> values) {
        if (template == null) {
            return "";
        }
        StringBuilder out = new StringBuilder();
        int at = 0;
        while (true) {
            int open = template.indexOf('%', at);
            int close = open < 0 ? -1 : template.indexOf('%', open + 1);
            if (close < 0) {
                break;
            }
            String value = values.get(template.substring(open + 1, close));
            if (value == null) {
                // The closing % may open the next placeholder.
                out.append(template, at, close);
                at = close;
            } else {
                out.append(template, at, open).append(value);
                at = close + 1;
            }
        }
        return out.append(template, at, template.length()).toString();
    }

    /** True when the server offers the clickable chat API (player.spigot() with chat components). */
    public static boolean rich() {
        Boolean known = rich;
        if (known == null) {
            try {
                Class.forName("org.bukkit.entity.Player$Spigot").getMethod("sendMessage",
                        Class.forName("[Lnet.md_5.bungee.api.chat.BaseComponent;"));
                known = true;
            } catch (ReflectiveOperationException | LinkageError e) {
                known = false;
            }
            rich = known;
        }
        return known;
    }
}
