package net.beltaza.live;

import java.net.IDN;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collection;
import java.util.Locale;

/**
 * Checks a streamer's link - one rule for all platforms.
 *
 * HTTPS-only, on an allow-listed domain. No other scheme gets through.
 */
final class LinkCheck {

    /** Longest readable form of a link before it is cut. */
    static final int DISPLAY_MAX = 48;

    /**
     * Static helpers only, so there are no instances.
     */
    private LinkCheck() {
    }

    enum Problem {
        /** Empty or not a usable link at all. */
        INVALID,
        /** The input is longer than allowed. */
        TOO_LONG,
        /** A scheme other than https. */
        SCHEME,
        /** A link, but not one that is allowed. */
        DOMAIN,
        /** Domain fits, but only the bare domain with no stream path. */
        NO_PATH
    }

    /**
     * On failure url and display are null. host is filled only for DOMAIN and NO_PATH, so the
     * refused host can be named.
     */
    record Result(String url, String display, String host, Problem problem) {
        boolean ok() {
            return problem == null;
        }

        static Result fail(Problem problem) {
            return new Result(null, null, null, problem);
        }
    }

    /**
     * @param input        what was typed
     * @param allowed      normalised allow-list, see {@link #normaliseDomain(String)}
     * @param maxLength    maximum length of the link
     * @param requirePath  whether on-domain links must carry a path
     */
    static Result check(String input, Collection<String> allowed, int maxLength, boolean requirePath) {
        if (input == null) {
            return Result.fail(Problem.INVALID);
        }
        String value = input.trim();
        // Allow pasting as <url>.
        if (value.length() >= 2 && value.charAt(0) == '<' && value.charAt(value.length() - 1) == '>') {
            value = value.substring(1, value.length() - 1).trim();
        }
        if (value.isEmpty()) {
            return Result.fail(Problem.INVALID);
        }
        // Length is measured on the trimmed value without its brackets, before any scheme is
        // added.
        if (value.length() > maxLength) {
            return Result.fail(Problem.TOO_LONG);
        }
        // Spaces, control and format characters are refused before any parsing.
        if (!harmless(value)) {
            return Result.fail(Problem.INVALID);
        }

        String url = value;
        String lowered = url.toLowerCase(Locale.ROOT);
        if (lowered.startsWith("https://")) {
            // Forms kept as they are.
        } else if (lowered.startsWith("http://")) {
            // Plain http is upgraded to https.
            url = "https://" + url.substring("http://".length());
        } else if (url.startsWith("//") ) {
            // Protocol-relative link: HTTPS by assumption.
            url = "https:" + url;
        } else if (url.matches("(?s)^[A-Za-z][A-Za-z0-9+.-]*:.*")
                && !url.matches("(?s)^[^/?#]*\\.[^/?#]*:\\d.*")) {
            // A scheme that is not https - refuse it outright. An exception
            // is a host part with a port ("example.com:80").
            return Result.fail(Problem.SCHEME);
        } else {
            // Plain host - just add the missing scheme.
            url = "https://" + url;
        }

        URI uri;
        try {
            uri = new URI(url);
        } catch (URISyntaxException e) {
            return Result.fail(Problem.INVALID);
        }
        // "https:foo" without // parses as opaque and is refused here.
        if (!"https".equalsIgnoreCase(uri.getScheme()) || uri.isOpaque()) {
            return Result.fail(Problem.SCHEME);
        }
        // Credentials in a link are a classic disguise - no place in a stream link.
        if (uri.getRawUserInfo() != null) {
            return Result.fail(Problem.INVALID);
        }

        String hostname = uri.getHost();
        // getHost() is null when the authority does not parse as a server host, for example with
        // non-ASCII characters.
        if (hostname == null) {
            // Non-ASCII hosts and odd characters may not parse, but the host
            // part itself is still taken from the raw authority - and still
            // passes through IDNA like any other host.
            String authority = uri.getRawAuthority();
            if (authority == null || authority.indexOf('@') >= 0) {
                return Result.fail(Problem.INVALID);
            }
            // An empty port after a trailing colon is not "443" and fails.
            int colon = authority.lastIndexOf(':');
            if (colon >= 0) {
                // Only the https port 443 is accepted.
                if (!authority.substring(colon + 1).equals("443")) {
                    return Result.fail(Problem.INVALID);
                }
                authority = authority.substring(0, colon);
            }
            hostname = authority;
        } else if (uri.getPort() != -1 && uri.getPort() != 443) {
            return Result.fail(Problem.INVALID);
        }

        String domain = hostname.toLowerCase(Locale.ROOT);
        if (domain.startsWith("[")) {
            // Bracketed IP literals never match an allowed domain.
            return Result.fail(Problem.DOMAIN);
        }
        // A host with a dot at the end is the same host.
        while (domain.endsWith(".")) {
            // "twitch.tv." becomes "twitch.tv", so it matches the allow-list.
            domain = domain.substring(0, domain.length() - 1);
        }
        String ascii;
        try {
            // IDNA conversion under the STD3 ASCII rules; the ASCII form is what the allow-list decides on.
            ascii = IDN.toASCII(domain, IDN.USE_STD3_ASCII_RULES).toLowerCase(Locale.ROOT);
        } catch (IllegalArgumentException e) {
            return Result.fail(Problem.INVALID);
        }
        // A host made only of dots ends up empty here.
        if (ascii.isEmpty()) {
            return Result.fail(Problem.INVALID);
        }
        if (!hostMatches(ascii, allowed)) {
            // The host is returned so the reply can name it.
            return new Result(null, null, ascii, Problem.DOMAIN);
        }

        String rawPath = uri.getRawPath() == null ? "" : uri.getRawPath();
        // A bare domain without a path is refused when a path is required.
        if (requirePath && rawPath.replace("/", "").isEmpty()) {
            // "/" and "//" count as no path.
            return new Result(null, null, ascii, Problem.NO_PATH);
        }

        // The link is rebuilt from its parsed parts: checked ASCII host,
        // raw path and raw query.
        StringBuilder rebuilt = new StringBuilder("https://").append(ascii)
                .append(rawPath.isEmpty() ? "/" : rawPath);
        // An empty query ("?") is dropped. The fragment is never copied.
        if (uri.getRawQuery() != null && !uri.getRawQuery().isEmpty()) {
            rebuilt.append('?').append(uri.getRawQuery());
        }
        // No fragment; credentials and other ports were refused anyway.
        String safe;
        try {
            // toASCIIString percent-encodes any non-ASCII left in the path or query.
            safe = new URI(rebuilt.toString()).toASCIIString();
        } catch (URISyntaxException e) {
            return Result.fail(Problem.INVALID);
        }
        return new Result(safe, display(safe), ascii, null);
    }

    /** Exact host or subdomain of an allowed domain - a mere name match is not enough. */
    static boolean hostMatches(String host, Collection<String> allowed) {
        for (String domain : allowed) {
            if (host.equals(domain) || host.endsWith("." + domain)) {
                return true;
            }
        }
        return false;
    }

    /** A list entry reduced to its bare host. An empty result means: unusable. */
    static String normaliseDomain(String raw) {
        if (raw == null) {
            return "";
        }
        String value = raw.trim().toLowerCase(Locale.ROOT);
        if (value.startsWith("https://")) {
            value = value.substring("https://".length());
        } else if (value.startsWith("http://")) {
            value = value.substring("http://".length());
        }
        int cut = indexOfAny(value, "/?#");
        if (cut >= 0) {
            value = value.substring(0, cut);
        }
        int port = value.indexOf(':');
        if (port >= 0) {
            value = value.substring(0, port);
        }
        while (value.startsWith("*.")) {
            value = value.substring(2);
        }
        if (value.startsWith("www.")) {
            value = value.substring(4);
        }
        while (value.endsWith(".")) {
            value = value.substring(0, value.length() - 1);
        }
        try {
            value = IDN.toASCII(value, IDN.USE_STD3_ASCII_RULES).toLowerCase(Locale.ROOT);
        } catch (IllegalArgumentException e) {
            return "";
        }
        // There must be a dot that is not the first character: "localhost" and ".com" give "".
        if (value.indexOf('.') <= 0 || value.endsWith(".")) {
            return "";
        }
        return value;
    }

    /**
     * The readable rendering: without scheme, leading www. and trailing
     * slash, cut to {@link #DISPLAY_MAX} characters.
     */
    static String display(String safeUrl) {
        String shown = safeUrl;
        if (shown.startsWith("https://")) {
            shown = shown.substring("https://".length());
        }
        if (shown.startsWith("www.")) {
            shown = shown.substring("www.".length());
        }
        // A bare host is displayed without its empty path's slash.
        if (shown.endsWith("/")) {
            shown = shown.substring(0, shown.length() - 1);
        }
        if (shown.length() > DISPLAY_MAX) {
            shown = shown.substring(0, DISPLAY_MAX - 1) + "…";
        }
        return shown;
    }

    /** False if the value holds any character that has no place in a link. */
    private static boolean harmless(String value) {
        // The loop steps by code point, so supplementary characters are tested whole.
        for (int i = 0; i < value.length(); ) {
            int codePoint = value.codePointAt(i);
            i += Character.charCount(codePoint);
            // Every kind of space (regular, no-break, thin ones or the
            // ideographic space that plain isWhitespace misses) is refused.
            if (Character.isWhitespace(codePoint)
                    || Character.isSpaceChar(codePoint)
                    || Character.isISOControl(codePoint)
                    // Invisible/format characters (ZWSP, BOM, bidi controls) -
                    // category Cf - could hide parts of the host.
                    || Character.getType(codePoint) == Character.FORMAT
                    // Backslashes and colour signs do not belong either.
                    || codePoint == '\\'
                    || codePoint == '§') {
                return false;
            }
        }
        return true;
    }

    /**
     * First index of any of the given characters, or -1.
     */
    private static int indexOfAny(String value, String chars) {
        for (int i = 0; i < value.length(); i++) {
            if (chars.indexOf(value.charAt(i)) >= 0) {
                return i;
            }
        }
        return -1;
    }
}
