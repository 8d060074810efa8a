/*
 * Builds the "Screenshot saved" chat line with one clickable segment for each Kind. Each segment
 * carries a new click event object, and that object is mapped by identity to the file and kind. A
 * later click is resolved through get using the same instance. The order deque evicts the oldest
 * mappings past 300, and remove drops every mapping for a deleted file.
 */
package eu.velredex.client.screenshots;

import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.IdentityHashMap;
import java.util.Locale;
import java.util.Optional;

import net.minecraft.class_2558;
import net.minecraft.class_2561;
import net.minecraft.class_2568;
import net.minecraft.class_2960;
import net.minecraft.class_5250;

public final class ScreenshotActions {
    public enum Kind {
        OPEN,
        COPY,
        DELETE
    }

    public record Action(Path file, Kind kind) {
    }

    /**
     * Keyed by object identity, so a lookup succeeds only with the exact event instance stored by
     * message. Events with the same id from different messages stay apart.
     */
    private final IdentityHashMap<class_2558, Action> actions = new IdentityHashMap<>();
    /**
     * Events in insertion order, oldest first, used for eviction.
     */
    private final ArrayDeque<class_2558> order = new ArrayDeque<>();

    public class_2561 message(Path path) {
        // The stored path is absolute and normalized, which remove's equals comparison relies on.
        Path file = path.toAbsolutePath().normalize();
        class_5250 line = class_2561.method_43470("Screenshot saved")
                .method_27694(style -> style.method_10949(new class_2568.class_10613(
                        class_2561.method_43470(file.getFileName().toString())
                )));
        for (Kind kind : Kind.values()) {
            class_2558 event = new class_2558.class_11506(
                    class_2960.method_60655("velredex", "screenshot_" + kind.name().toLowerCase(Locale.ROOT)),
                    Optional.empty()
            );
            actions.put(event, new Action(file, kind));
            order.addLast(event);
            while (order.size() > 300) actions.remove(order.removeFirst());
            line.method_10852(class_2561.method_43470(" [" + kind.name() + "]").method_27694(style -> style
                    .method_36139(kind == Kind.DELETE ? 0xFF6565 : 0xC38AFF)
                    .method_10958(event)
                    .method_10949(new class_2568.class_10613(class_2561.method_43470(switch (kind) {
                        case OPEN -> "Open in your image viewer";
                        case COPY -> "Copy image to clipboard";
                        case DELETE -> "Delete this screenshot";
                    }))))
            );
        }
        return line;
    }

    public Action get(class_2558 event) {
        return actions.get(event);
    }

    public void remove(Path path) {
        // Drops every action for the file, then purges the deque entries whose event is no longer
        // mapped.
        actions.entrySet().removeIf(entry -> entry.getValue().file().equals(path));
        order.removeIf(event -> !actions.containsKey(event));
    }

    /**
     * Checks only the namespace and path prefix, not the map, so evicted events still count as
     * owned.
     */
    public static boolean owns(class_2558 event) {
        return event instanceof class_2558.class_11506 action
                && action.comp_4378().method_12836().equals("velredex")
                && action.comp_4378().method_12832().startsWith("screenshot_");
    }

    public void clear() {
        actions.clear();
        order.clear();
    }
}
