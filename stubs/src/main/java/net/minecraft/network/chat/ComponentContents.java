// Stand-in for Minecraft: only what Velredex uses, written from its callers.
package net.minecraft.network.chat;

import java.util.Optional;

/** What a component holds before its style and siblings: literal text or a translation. */
public interface ComponentContents {
    <T> Optional<T> visit(FormattedText.StyledContentConsumer<T> consumer, Style style);
}
