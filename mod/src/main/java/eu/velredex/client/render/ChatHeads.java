package eu.velredex.client.render;

import eu.velredex.client.PixoClient;
import eu.velredex.client.chat.ChatSystem;

import java.util.Collections;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.network.chat.Component;
import net.minecraft.client.Minecraft;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.PlayerInfo;

/**
 * Player heads drawn next to chat lines, tracked per sender.
 */
public final class ChatHeads {

    /** The sender of the message currently being added to chat. */
    public static UUID sender;
    /** Flag for server system messages, reset by {@link #clear()}. */
    public static boolean serverSystem;

    // Weak keys, so entries go away together with the messages they belong to.
    private static final Map<Component, UUID> senders = Collections.synchronizedMap(new WeakHashMap<>());
    // Formatted chat lines mapped to the sender whose head they show.
    private static final Map<FormattedCharSequence, UUID> heads = new WeakHashMap<>();
    // Vanilla's chat prefix "<name> "; the name is checked against the players in the tab list.
    private static final Pattern VANILLA = Pattern.compile("^<([A-Za-z0-9_]{1,16})> ");
    /**
     * The state last seen by sync(). It starts false, so the first sync with the feature on also
     * clears and rebuilds.
     */
    private static boolean enabled;

    private ChatHeads() {
    }

    public static boolean enabled() {
        return PixoClient.on("chat") && PixoClient.bool("chat", "heads");
    }

    /** Remembers which player sent this component that is being added to chat. */
    public static void remember(Component message) {
        // Without a current sender nothing is stored, and resolve() falls back to reading the
        // text.
        if (sender != null) {
            senders.put(message, sender);
        }
    }

    /** Resolves a message's sender by identity, else by vanilla's prefix or a known name,
     *  matched against the tab-list players. */
    public static UUID resolve(Component message) {
        UUID id = senders.get(message);
        if (id != null) {
            return id;
        }

        // Anchored at the start of the text, so only a leading "<name> " counts, and only for a
        // name found in the tab list.
        Matcher match = VANILLA.matcher(message.getString());
        ClientPacketListener connection = Minecraft.getInstance().getConnection();
        if (connection != null && match.find()) {
            PlayerInfo info = connection.getPlayerInfo(match.group(1));
            if (info != null) {
                return info.getProfile().id();
            }
        }

        // Fallback for other chat formats. The predicate only accepts names in the tab list, so
        // the lookup below is for a name just seen there.
        if (connection != null) {
            String name = ChatSenderName.find(message.getString(),
                    n -> connection.getPlayerInfo(n) != null);
            if (name != null) {
                return connection.getPlayerInfo(name).getProfile().id();
            }
        }

        return null;
    }

    /** Attaches the resolved sender to a formatted line. */
    public static void attach(FormattedCharSequence line, UUID id) {
        // Weak key, so the entry lasts only while this line object is still referenced.
        heads.put(line, id);
    }

    public static UUID head(FormattedCharSequence line) {
        return heads.get(line);
    }

    /** Clears cached heads and rebuilds the chat when the feature is toggled. */
    public static void sync() {
        boolean next = enabled();
        // Acts only on a change. Heads are dropped before the chat is rescaled, because their keys
        // are the formatted lines that get rebuilt.
        if (next != enabled) {
            enabled = next;
            heads.clear();
            Minecraft.getInstance().gui.getChat().rescaleChat();
            ChatSystem.invalidate();
        }
    }

    /**
     * Also resets the sender and server-system state of the message in progress.
     */
    public static void clear() {
        heads.clear();
        senders.clear();
        sender = null;
        serverSystem = false;
    }
}
