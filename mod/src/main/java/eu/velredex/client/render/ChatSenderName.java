package eu.velredex.client.render;

import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Finds who sent a chat line that is not in vanilla's "<name> " form, such as "[VIP] Steve: hi" or "Steve » hi". */
public final class ChatSenderName {
    private static final Pattern WORD = Pattern.compile("(?<![A-Za-z0-9_])[A-Za-z0-9_]{1,16}(?![A-Za-z0-9_])");

    /** The last word before the line's first separator (within 96 characters) that {@code known} accepts, or null. */
    public static String find(String plain, Predicate<String> known) {
        int end = -1;
        // Checks indexes 0 to 96 for the first separator. For "[VIP] Steve: hi", end is 11.
        for (int i = 0; i < Math.min(plain.length(), 97) && end < 0; i++) if (":»>→➜".indexOf(plain.charAt(i)) >= 0) end = i;
        // With no separator, or one at index 0, there is no room for a name.
        if (end < 1) return null;
        String name = null;
        // Later accepted words replace earlier ones, so if both "VIP" and "Steve" are known,
        // "Steve" wins.
        for (Matcher word = WORD.matcher(plain).region(0, end); word.find(); ) if (known.test(word.group())) name = word.group();
        return name;
    }

    private ChatSenderName() {}
}
