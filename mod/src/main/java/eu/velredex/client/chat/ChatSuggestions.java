/*
 * Builds up to three tab-rule suggestions from a list of recent messages. The first is a
 * case-insensitive mention rule for the trimmed username, added when at least one message contains
 * it. The rest are the most frequent bracketed tags that open a message. The result is an
 * unmodifiable list of Suggestion records, and their matches method applies the same test a
 * suggestion was counted with.
 */
package eu.velredex.client.chat;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Suggests tab rules from recent messages: mentions of the user and common bracketed prefixes. */
public final class ChatSuggestions {
    /**
     * Captures a leading bracketed tag of 1 to 24 characters with no closing bracket or line break
     * inside it; for example "[Party] hi" yields "[Party]".
     */
    private static final Pattern PREFIX = Pattern.compile("^(\\[[^\\]\\r\\n]{1,24}\\])");
    private ChatSuggestions() {}

    public record Suggestion(String name, String text, boolean prefix, int count) {
        public boolean matches(String message) {
            // Prefix rules compare case-sensitively at the start of the message; mention rules
            // compare lowercased text anywhere in it.
            return prefix ? message.startsWith(text) : message.toLowerCase(Locale.ROOT).contains(text.toLowerCase(Locale.ROOT));
        }
    }

    public static List<Suggestion> from(List<String> recent, String username) {
        ArrayList<Suggestion> result = new ArrayList<>();
        String me = username == null ? "" : username.trim();
        if (!me.isEmpty()) {
            int count = (int) recent.stream().filter(m -> m.toLowerCase(Locale.ROOT).contains(me.toLowerCase(Locale.ROOT))).count();
            if (count > 0) result.add(new Suggestion("Mentions of me", me, false, count));
        }
        LinkedHashMap<String, Integer> counts = new LinkedHashMap<>();
        for (String message : recent) {
            Matcher matcher = PREFIX.matcher(message);
            if (matcher.find()) counts.merge(matcher.group(1), 1, Integer::sum);
        }
        // Only the slots left after the mention rule are filled, so the list never exceeds three;
        // the sort is stable, so equal counts keep the order the tags were first seen.
        counts.entrySet().stream().sorted(Map.Entry.<String, Integer>comparingByValue().reversed()).limit(3 - result.size())
                .forEach(entry -> result.add(new Suggestion(entry.getKey(), entry.getKey(), true, entry.getValue())));
        return List.copyOf(result);
    }
}
