// Stand-in for Minecraft: only what Velredex uses, written from its callers.
package net.minecraft.network.chat;

import java.util.Optional;

record LiteralContents(String text) implements ComponentContents {
    static final LiteralContents EMPTY = new LiteralContents("");

    @Override public <T> Optional<T> visit(FormattedText.StyledContentConsumer<T> consumer, Style style) { return text.isEmpty() ? Optional.empty() : consumer.accept(style, text); }
}
