/*
 * Builds the "Screenshot saved" chat message with OPEN, COPY and DELETE buttons, and remembers
 * which file and action each button's ClickEvent stands for. Every button gets a new
 * ClickEvent.Custom, and all events of one kind share the same id. Lookups therefore go by object
 * identity, so only the exact event placed in a message matches. A queue in insertion order caps
 * the number of remembered events by evicting the oldest. owns recognises this namespace's events
 * by id alone, get resolves them, remove drops a file's actions and clear drops everything.
 */
package eu.velredex.client.screenshots;

import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.IdentityHashMap;
import java.util.Locale;
import java.util.Optional;

import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.Identifier;

/** Chat actions for captures created in this session, matched by event identity. */
public final class ScreenshotActions {
    public enum Kind { OPEN, COPY, DELETE }
    public record Action(Path file, Kind kind) {}
    private final IdentityHashMap<ClickEvent, Action> actions = new IdentityHashMap<>();
    private final ArrayDeque<ClickEvent> order = new ArrayDeque<>();

    public Component message(Path file) {
        // remove compares with Path.equals, so callers must pass the file in the same absolute,
        // normalized form stored here.
        Path absolute = file.toAbsolutePath().normalize();
        MutableComponent message = Component.literal("Screenshot saved").withStyle(style -> style.withHoverEvent(
                new HoverEvent.ShowText(Component.literal(absolute.getFileName().toString()))));
        for (Kind kind : Kind.values()) {
            ClickEvent event = new ClickEvent.Custom(Identifier.fromNamespaceAndPath("velredex",
                    "screenshot_" + kind.name().toLowerCase(Locale.ROOT)), Optional.empty());
            actions.put(event, new Action(absolute, kind));
            order.addLast(event);
            while (order.size() > 300) actions.remove(order.removeFirst());
            message.append(Component.literal(" [" + kind.name() + "]").withStyle(style -> {
                // DELETE is coloured differently from the other two buttons.
                Style s = style.withColor(kind == Kind.DELETE ? 0xFF6565 : 0xC38AFF).withClickEvent(event);
                return s.withHoverEvent(new HoverEvent.ShowText(Component.literal(switch (kind) {
                    case OPEN -> "Open in your image viewer";
                    case COPY -> "Copy image to clipboard";
                    case DELETE -> "Delete this screenshot";
                })));
            }));
        }
        return message;
    }

    /**
     * get returns null for events that were evicted, removed, cleared, or not created by this
     * instance.
     */
    public Action get(ClickEvent event) { return actions.get(event); }
    public void remove(Path file) {
        actions.entrySet().removeIf(e -> e.getValue().file().equals(file));
        // Events whose actions were just removed are dropped from the queue too, so the size cap
        // counts only live entries.
        order.removeIf(e -> !actions.containsKey(e));
    }
    public static boolean owns(ClickEvent event) {
        // owns is static and checks only the id's shape, so an event can be owned yet still have
        // no Action in a given instance.
        return event instanceof ClickEvent.Custom custom && custom.id().getNamespace().equals("velredex") && custom.id().getPath().startsWith("screenshot_");
    }
    public void clear() { actions.clear(); order.clear(); }
}
