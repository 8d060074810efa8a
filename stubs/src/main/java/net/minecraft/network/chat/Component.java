// Stand-in for Minecraft: only what Velredex uses, written from its callers.
package net.minecraft.network.chat;

import java.util.List;
import java.util.Optional;

import net.minecraft.locale.Language;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.util.FormattedCharSequence;

public interface Component extends FormattedText {
    Style getStyle();
    ComponentContents getContents();
    List<Component> getSiblings();

    /** The plain text of this component and its siblings, without styles. */
    default String getString() {
        StringBuilder out = new StringBuilder();
        visit((style, text) -> { out.append(text); return Optional.empty(); }, Style.EMPTY);
        return out.toString();
    }

    default FormattedCharSequence getVisualOrderText() { return Language.getInstance().getVisualOrder(this); }

    @Override
    default <T> Optional<T> visit(StyledContentConsumer<T> consumer, Style parent) {
        Style style = getStyle().applyTo(parent);
        Optional<T> result = getContents().visit(consumer, style);
        for (int i = 0; result.isEmpty() && i < getSiblings().size(); i++) result = getSiblings().get(i).visit(consumer, style);
        return result;
    }

    static MutableComponent literal(String text) { return new MutableComponent(new LiteralContents(text)); }
    static MutableComponent empty() { return new MutableComponent(LiteralContents.EMPTY); }
    static MutableComponent translatable(String key) { return new MutableComponent(new TranslatableContents(key)); }
}
