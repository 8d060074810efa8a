package eu.velredex.client.chat;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class TwitchMessage {
    public record Emote(String id, int start, int end) {}
    public record Badge(String name, String version) {}
    public record Message(String id, String user, String text, int color, List<Emote> emotes, List<Badge> badges) {
        public Message(String id, String user, String text, int color) {
            this(id, user, text, color, List.of(), List.of());
        }
    }

    /** Parses one Twitch IRC PRIVMSG line, or returns null if it is not one. */
    public static Message parse(String raw) {
        if (raw == null || raw.length() > 8192) return null;
        Map<String, String> tags = new HashMap<>();
        String line = raw;
        if (line.startsWith("@")) {
            int split = line.indexOf(' ');
            if (split < 0) return null;
            for (String token : line.substring(1, split).split(";")) {
                int eq = token.indexOf('=');
                if (eq > 0) tags.put(token.substring(0, eq), unescape(token.substring(eq + 1)));
            }
            line = line.substring(split + 1);
        }
        int command = line.indexOf(" PRIVMSG #");
        int body = line.indexOf(" :", Math.max(0, command));
        if (command < 0 || body < 0 || !line.startsWith(":")) return null;

        String user = tags.getOrDefault("display-name", "");
        if (user.isEmpty()) user = line.substring(1, Math.max(1, line.indexOf('!')));
        String text = line.substring(body + 2);
        boolean action = text.startsWith("\u0001ACTION ");
        if (action) text = text.substring(8).replace("\u0001", "");
        final String original = text;
        user = clean(user, 64);
        text = clean(text, 1_024);
        if (user.isBlank() || text.isBlank()) return null;

        ArrayList<Emote> emotes = new ArrayList<>();
        // Emote indexes only fit the unmodified text; if cleaning changed it, the emote tag is dropped.
        // For ACTION messages the ranges are shifted past the "* " prefix added below.
        if (original.equals(text)) {
            for (String entry : tags.getOrDefault("emotes", "").split("/")) {
                String[] pair = entry.split(":", 2);
                if (pair.length != 2 || !pair[0].matches("[A-Za-z0-9_]{1,100}")) continue;
                for (String range : pair[1].split(",")) {
                    try {
                        String[] indexes = range.split("-");
                        if (indexes.length != 2) continue;
                        int startIndex = Integer.parseInt(indexes[0]);
                        int endIndex = Integer.parseInt(indexes[1]);
                        int codePoints = text.codePointCount(0, text.length());
                        if (startIndex < 0 || endIndex < startIndex || endIndex >= codePoints || emotes.size() >= 64) {
                            continue;
                        }
                        int start = text.offsetByCodePoints(0, startIndex);
                        int end = text.offsetByCodePoints(0, endIndex + 1);
                        emotes.add(new Emote(pair[0], start + (action ? 2 : 0), end + (action ? 2 : 0)));
                    } catch (NumberFormatException ignored) {}
                }
            }
        }
        emotes.sort(Comparator.comparingInt(Emote::start));
        int end = -1;
        ArrayList<Emote> accepted = new ArrayList<>();
        for (Emote emote : emotes) {
            if (emote.start() >= end) { accepted.add(emote); end = emote.end(); }
        }
        ArrayList<Badge> badges = new ArrayList<>();
        for (String badge : tags.getOrDefault("badges", "").split(",")) {
            String[] parts = badge.split("/", 2);
            if (parts.length == 2 && parts[0].matches("[a-z0-9_-]{1,64}")
                    && parts[1].matches("[A-Za-z0-9_-]{1,64}") && badges.size() < 4)
                badges.add(new Badge(parts[0], parts[1]));
        }
        if (action) text = "* " + text;
        int color = 0xB98AFF;
        String hex = tags.getOrDefault("color", "");
        if (hex.matches("#[0-9a-fA-F]{6}")) color = Integer.parseInt(hex.substring(1), 16);
        return new Message(tags.getOrDefault("id", ""), user, text, color, List.copyOf(accepted), List.copyOf(badges));
    }

    private static String clean(String value, int max) {
        String text = value.replaceAll("[\\p{Cntrl}§]", "");
        return text.substring(0, Math.min(max, text.length()));
    }

    private static String unescape(String value) {
        StringBuilder out = new StringBuilder();
        boolean escape = false;
        for (char c : value.toCharArray()) {
            if (escape) {
                out.append(switch (c) { case 's' -> ' '; case ':' -> ';'; case 'r', 'n' -> ' '; default -> c; });
                escape = false;
            } else if (c == '\\') escape = true;
            else out.append(c);
        }
        return out.toString();
    }

    private TwitchMessage() {}
}
