// Stand-in for Minecraft: only what Velredex uses, written from its callers.
package net.minecraft.network.chat.contents;

import java.util.Arrays;
import java.util.Optional;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentContents;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;

/** A translation key and its arguments. No translations are loaded: it shows its key, or its arguments joined by spaces. */
public final class TranslatableContents implements ComponentContents {
    private static final Object[] NO_ARGS = {};
    private final String key;
    private final Object[] args;

    public TranslatableContents(String key, Object... args) { this.key = key; this.args = args.length == 0 ? NO_ARGS : args.clone(); }

    public String getKey() { return key; }
    public Object[] getArgs() { return args; }

    @Override
    public <T> Optional<T> visit(FormattedText.StyledContentConsumer<T> consumer, Style style) {
        // When no translation exists, Minecraft shows the key (or a fallback) even when arguments
        // are given; only this stub joins the arguments with spaces.
        if (args.length == 0) return consumer.accept(style, key);
        for (int i = 0; i < args.length; i++) {
            Optional<T> result = i > 0 ? consumer.accept(style, " ") : Optional.empty();
            if (result.isEmpty()) result = args[i] instanceof Component c ? c.visit(consumer, style) : consumer.accept(style, String.valueOf(args[i]));
            if (result.isPresent()) return result;
        }
        return Optional.empty();
    }

    @Override public boolean equals(Object o) { return o instanceof TranslatableContents t && key.equals(t.key) && Arrays.equals(args, t.args); }
    @Override public int hashCode() { return 31 * key.hashCode() + Arrays.hashCode(args); }
    @Override public String toString() { return "translation{key='" + key + "', args=" + Arrays.toString(args) + "}"; }
}
