/*
 * Parses a JSON index of servers and their PNG image metadata, checking every field, and resolves
 * a typed server address to the server entry that matches it best. parse builds each Server from
 * the row fields, using asset for each image slot and tabWidth for the banner width. find
 * normalises the input with address, returns the built-in entry for one fixed host and port, and
 * otherwise scores every stored address rule with match and keeps the highest. Rules and user
 * input both go through address, so they are compared in the same lowercase, ASCII host and
 * numeric port form.
 */
package eu.velredex.client.servermedia;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.IDN;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

public final class ServerMediaIndex {
    /**
     * Image metadata: a relative path, a lowercase hex SHA-256, the byte size and the pixel size,
     * all range-checked by asset when parsed.
     */
    public record Asset(String path, String sha256, long bytes, int width, int height) {}

    public record Server(
            String id, String name, List<String> addresses,
            Asset icon, Asset banner, Asset background, Asset logo, int tabWidth
    ) {
        /**
         * Gives tabWidth the same 250 default that tabWidth() uses when the JSON has no such key.
         */
        public Server(
                String id, String name, List<String> addresses,
                Asset icon, Asset banner, Asset background, Asset logo
        ) { this(id, name, addresses, icon, banner, background, logo, 250); }

        /**
         * These return the background and banner fields under other names.
         */
        public Asset listBackground() { return background; }

        public Asset tabBanner() { return banner; }
    }

    /**
     * Host is lowercase ASCII, or bare IPv6 text without brackets. Port is 25565 when the input
     * names none.
     */
    public record Address(String host, int port) {}

    public static final Asset ATTACK_LOGO = new Asset(
            "minecraft_servers/velredex_attack/attack_logo.png",
            "cffa224b648b5251156ae9d163303e7f5682b81b21626581e7323a8ddc03fbcc", 139939, 400, 400
    );
    public static final Asset ATTACK_BACKGROUND = new Asset(
            "minecraft_servers/velredex_attack/attack_background.png",
            "3016cac4fcfd6178e45a6db2662fd1896e8571276d4edf5d1707717c9c01621e", 2231592, 1600, 900
    );
    /**
     * The banner is null and the logo asset also fills the icon slot. find returns this entry for
     * play.arena.example on port 25565 before it looks at the loaded list.
     */
    private static final Server ATTACK = new Server(
            "velredex_attack", "Sample Arena", List.of("play.arena.example"),
            ATTACK_LOGO, null, ATTACK_BACKGROUND, ATTACK_LOGO
    );
    private final List<Server> servers;

    /**
     * List.copyOf stores an unmodifiable copy and rejects null elements, so servers() can return
     * the field as it is.
     */
    public ServerMediaIndex(List<Server> servers) { this.servers = List.copyOf(servers); }

    public int size() { return servers.size(); }

    public List<Server> servers() { return servers; }

    /**
     * Every explicit limit throws IllegalArgumentException. A missing key makes get return null,
     * so the next call on it throws; nothing is skipped or defaulted except tabWidth and the
     * optional assets.
     */
    public static ServerMediaIndex parse(String json) {
        JsonObject root = JsonParser.parseString(json).getAsJsonObject();
        if (root.get("schema").getAsInt() != 1) throw new IllegalArgumentException("Server media schema");
        JsonArray rows = root.getAsJsonArray("servers");
        if (rows.size() > 5_000) throw new IllegalArgumentException("Too many servers");
        ArrayList<Server> result = new ArrayList<>();
        HashSet<String> ids = new HashSet<>();
        for (JsonElement element : rows) {
            JsonObject row = element.getAsJsonObject();
            String id = row.get("id").getAsString();
            String name = row.get("name").getAsString();
            // Ids are 1 to 80 letters, digits, underscores or hyphens and unique in the file;
            // HashSet.add returns false on a repeat. Names are at most 160 characters.
            if (!id.matches("[a-zA-Z0-9_-]{1,80}") || !ids.add(id) || name.length() > 160)
                throw new IllegalArgumentException("Server identity");
            ArrayList<String> addresses = new ArrayList<>();
            JsonArray list = row.getAsJsonArray("addresses");
            if (list.size() > 64) throw new IllegalArgumentException("Server addresses");
            for (JsonElement value : list) {
                // Addresses are only trimmed and length-capped here. They are parsed later, at
                // match time, so a rule that address rejects simply never matches.
                String address = value.getAsString().trim();
                if (address.length() > 300) throw new IllegalArgumentException("Server address");
                addresses.add(address);
            }
            result.add(new Server(
                    id, name, List.copyOf(addresses),
                    asset(row, "icon"), asset(row, "banner"),
                    asset(row, "background"), asset(row, "logo"), tabWidth(row)
            ));
        }
        return new ServerMediaIndex(result);
    }

    /**
     * An absent key gives 250. Otherwise the value must be a JSON number that is an exact integer
     * from 80 to 250; intValueExact throws on 120.5 or on values beyond int range, and that is
     * rethrown as IllegalArgumentException.
     */
    private static int tabWidth(JsonObject row) {
        if (!row.has("tabWidth")) return 250;
        JsonElement value = row.get("tabWidth");
        if (!value.isJsonPrimitive() || !value.getAsJsonPrimitive().isNumber())
            throw new IllegalArgumentException("Tab banner width");
        int width;
        try {
            width = value.getAsBigDecimal().intValueExact();
        } catch (ArithmeticException exception) {
            throw new IllegalArgumentException("Tab banner width", exception);
        }
        if (width < 80 || width > 250) throw new IllegalArgumentException("Tab banner width");
        return width;
    }

    private static Asset asset(JsonObject row, String key) {
        // A missing key or an explicit JSON null means the server has no image in this slot.
        if (!row.has(key) || row.get(key).isJsonNull()) return null;
        JsonObject a = row.getAsJsonObject(key);
        String path = a.get("path").getAsString();
        String hash = a.get("sha256").getAsString();
        long bytes = a.get("bytes").getAsLong();
        int w = a.get("width").getAsInt();
        int h = a.get("height").getAsInt();
        // The path must stay under minecraft_servers/, end in .png, use only the listed characters
        // and contain no ".." or "//". The size must be 24 bytes to 16 MiB, each side 1 to 4096
        // px, and the area at most 8,388,608 px. For example, 4096x2048 passes and 4096x2049
        // fails.
        if (!path.startsWith("minecraft_servers/") || !path.endsWith(".png")
                || !path.matches("[a-zA-Z0-9_@./-]+") || path.contains("..") || path.contains("//")
                || !hash.matches("[0-9a-f]{64}") || bytes < 24 || bytes > 16_777_216
                || w < 1 || h < 1 || w > 4_096 || h > 4_096 || (long) w * h > 8_388_608)
            throw new IllegalArgumentException("Server image");
        return new Asset(path, hash, bytes, w, h);
    }

    /**
     * Returns null for an invalid address or when no rule scores 0 or more. Only a strictly higher
     * score replaces the winner, so on a tie the earlier server and rule win.
     */
    public Server find(String value) {
        Address address = address(value);
        if (address == null) return null;
        // Built-in server entry takes precedence over the loaded index
        if (address.host().equals("play.arena.example") && address.port() == 25565) return ATTACK;
        Server winner = null;
        int best = -1;
        for (Server server : servers) {
            for (String rule : server.addresses()) {
                int score = match(rule, address);
                if (score > best) {
                    best = score;
                    winner = server;
                }
            }
        }
        return winner;
    }

    // Scores a rule against an address; exact rules outrank wildcards, an explicit port adds weight, -1 means no match
    static int match(String rule, Address target) {
        rule = rule.toLowerCase(Locale.ROOT).trim();
        if (rule.contains("%") || rule.contains("*")) {
            String wildcard = rule.replace('*', '%');
            // A "%.suffix" rule matches the suffix host itself or any subdomain of it. The score
            // is the suffix length, so longer suffixes win: *.example.net against a.b.example.net
            // scores 11. The port counts only when the suffix has a colon.
            if (wildcard.startsWith("%.") && wildcard.indexOf('%', 1) < 0) {
                Address suffix = address(wildcard.substring(2));
                if (suffix == null) return -1;
                if (wildcard.substring(2).contains(":") && suffix.port() != target.port()) return -1;
                return target.host().equals(suffix.host()) || target.host().endsWith("." + suffix.host())
                        ? suffix.host().length() : -1;
            }
            // A "prefix.%" rule, with its only wildcard at the end, matches hosts that begin with
            // the prefix and a dot, on any port: play.% matches play.example.org with a score of
            // 4.
            if (wildcard.endsWith(".%") && wildcard.indexOf('%') == wildcard.length() - 1) {
                Address prefix = address(wildcard.substring(0, wildcard.length() - 2));
                return prefix != null && target.host().startsWith(prefix.host() + ".")
                        ? prefix.host().length() : -1;
            }
            // A wildcard in any other place never matches.
            return -1;
        }
        Address exact = address(rule);
        if (exact == null || !exact.host().equals(target.host())) return -1;
        // A rule names a port if it is bracketed IPv6 followed by "]:", or if it has exactly one
        // colon. Bare IPv6 has several colons and counts as portless.
        boolean port = rule.startsWith("[") ? rule.contains("]:") :
                rule.indexOf(':') == rule.lastIndexOf(':') && rule.indexOf(':') >= 0;
        if (port && exact.port() != target.port()) return -1;
        // Exact scores start at 10,000. Wildcard scores are host lengths, which address caps at
        // 300, so an exact rule always wins, and a rule with a port beats one without. For
        // example, "mc.example.org:25566" scores 10,000 + 20 + 1,000 = 11,020.
        return 10_000 + rule.length() + (port ? 1_000 : 0);
    }

    /**
     * Returns null on bad input instead of throwing. NumberFormatException from parseInt and the
     * IDN failure are both IllegalArgumentException subclasses, caught below.
     */
    public static Address address(String input) {
        try {
            if (input == null) return null;
            String s = input.trim().toLowerCase(Locale.ROOT);
            if (s.isEmpty() || s.length() > 300 || s.contains("/") || s.contains("@") || s.contains("\\")) return null;
            String host = s;
            int port = 25_565;
            // "[::1]:25566" gives host ::1 and port 25566. end < 2 rejects "[]" and input with no
            // closing bracket.
            if (s.startsWith("[")) {
                int end = s.indexOf(']');
                if (end < 2) return null;
                host = s.substring(1, end);
                String rest = s.substring(end + 1);
                if (!rest.isEmpty()) {
                    if (!rest.startsWith(":")) return null;
                    port = Integer.parseInt(rest.substring(1));
                }
            } else if (s.indexOf(':') >= 0 && s.indexOf(':') == s.lastIndexOf(':')) {
                int colon = s.indexOf(':');
                host = s.substring(0, colon);
                port = Integer.parseInt(s.substring(colon + 1));
            }
            while (host.endsWith(".")) host = host.substring(0, host.length() - 1);
            if (host.isEmpty() || port < 1 || port > 65_535) return null;
            // IPv6 hosts only need hex digits and colons. Other hosts go through IDN with STD3
            // rules, which turns Unicode labels into ASCII and throws on characters such as
            // spaces.
            if (host.contains(":")) {
                if (!host.matches("[0-9a-f:]+")) return null;
            } else host = IDN.toASCII(host, IDN.USE_STD3_ASCII_RULES);
            return new Address(host, port);
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }
}
