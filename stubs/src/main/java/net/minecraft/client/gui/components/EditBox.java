// Stand-in for Minecraft: only what Velredex uses, written from its callers.
package net.minecraft.client.gui.components;

import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

import org.lwjgl.glfw.GLFW;

/**
 * A one-line text field. While focused and editable it takes typed characters and the editing keys (Backspace,
 * Delete, arrows, Home, End; with Shift they select; Ctrl+A, Ctrl+C, Ctrl+X, Ctrl+V). Text never grows past the
 * max length (default 32); the responder hears every change of the value.
 */
public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private int maxLength = 32, cursorPos, highlightPos;
    private boolean editable = true;
    private int textColor = 0xFFE0E0E0;
    private Consumer<String> responder;
    private Component hint;

    public EditBox(Font font, int x, int y, int width, int height, Component message) { super(x, y, width, height, message); this.font = font; }

    public String getValue() { return value; }
    public void setValue(String text) {
        value = text.length() > maxLength ? text.substring(0, maxLength) : text;
        moveCursorTo(value.length(), false);
        changed();
    }
    public void setMaxLength(int length) {
        maxLength = length;
        if (value.length() > length) { value = value.substring(0, length); moveCursorTo(Math.min(cursorPos, length), false); changed(); }
    }
    public void setTextColor(int color) { textColor = color; }
    public void setEditable(boolean editable) { this.editable = editable; }
    public void setResponder(Consumer<String> responder) { this.responder = responder; }
    public void setHint(Component hint) { this.hint = hint; }
    public int getCursorPosition() { return cursorPos; }
    public void moveCursorTo(int pos, boolean select) {
        cursorPos = Math.clamp(pos, 0, value.length());
        if (!select) highlightPos = cursorPos;
    }
    public void moveCursorToStart(boolean select) { moveCursorTo(0, select); }

    /** Puts text at the cursor in place of the selection, cut to what still fits. */
    public void insertText(String text) {
        String old = value;
        int from = Math.min(cursorPos, highlightPos), to = Math.max(cursorPos, highlightPos);
        // Unlike Minecraft, whose chat filter also removes the section sign, this stub drops only
        // characters below a space and 127.
        String clean = text.chars().filter(c -> c >= ' ' && c != 127).collect(StringBuilder::new, StringBuilder::appendCodePoint, StringBuilder::append).toString();
        int room = maxLength - value.length() + (to - from);
        if (clean.length() > room) clean = clean.substring(0, Math.max(0, room));
        value = value.substring(0, from) + clean + value.substring(to);
        moveCursorTo(from + clean.length(), false);
        if (!value.equals(old)) changed();
    }
    private void delete(int direction) {
        if (cursorPos != highlightPos) { insertText(""); return; }
        int other = Math.clamp(cursorPos + direction, 0, value.length());
        moveCursorTo(other, true);
        insertText("");
    }
    private String selected() { return value.substring(Math.min(cursorPos, highlightPos), Math.max(cursorPos, highlightPos)); }
    private void changed() { if (responder != null) responder.accept(value); }
    private boolean canConsumeInput() { return visible && isFocused() && editable; }

    @Override public boolean charTyped(CharacterEvent event) {
        if (!canConsumeInput() || Character.isISOControl(event.codepoint())) return false;
        insertText(Character.toString(event.codepoint()));
        return true;
    }
    @Override public boolean keyPressed(KeyEvent event) {
        if (!canConsumeInput()) return false;
        // Only the Control bit counts here, where Minecraft takes Command instead on macOS; nor
        // are there the Ctrl word moves and word deletes Minecraft has.
        boolean shift = event.hasShiftDown(), ctrl = (event.modifiers() & GLFW.GLFW_MOD_CONTROL) != 0;
        switch (event.key()) {
            case GLFW.GLFW_KEY_BACKSPACE -> delete(-1);
            case GLFW.GLFW_KEY_DELETE -> delete(1);
            case GLFW.GLFW_KEY_LEFT -> moveCursorTo(!shift && cursorPos != highlightPos ? Math.min(cursorPos, highlightPos) : cursorPos - 1, shift);
            case GLFW.GLFW_KEY_RIGHT -> moveCursorTo(!shift && cursorPos != highlightPos ? Math.max(cursorPos, highlightPos) : cursorPos + 1, shift);
            case GLFW.GLFW_KEY_HOME -> moveCursorTo(0, shift);
            case GLFW.GLFW_KEY_END -> moveCursorTo(value.length(), shift);
            case GLFW.GLFW_KEY_A -> { if (!ctrl) return false; moveCursorTo(value.length(), false); highlightPos = 0; }
            case GLFW.GLFW_KEY_C -> { if (!ctrl) return false; Minecraft.getInstance().keyboardHandler.setClipboard(selected()); }
            case GLFW.GLFW_KEY_X -> { if (!ctrl) return false; Minecraft.getInstance().keyboardHandler.setClipboard(selected()); insertText(""); }
            case GLFW.GLFW_KEY_V -> {
                if (!ctrl) return false;
                String clip = GLFW.glfwGetClipboardString(Minecraft.getInstance().getWindow().handle());
                if (clip != null) insertText(clip);
            }
            default -> { return false; }
        }
        return true;
    }
    @Override public void onClick(MouseButtonEvent event, boolean doubleClick) {
        // The cursor column comes from dividing by one space's width, whereas Minecraft measures
        // the shown text itself.
        moveCursorTo((int) Math.round((event.x() - getX() - 4) / font.width(" ")), false);
    }

    @Override protected void extractWidgetRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        graphics.blitSprite(RenderPipelines.GUI_TEXTURED, Identifier.withDefaultNamespace(isFocused() ? "widget/text_field_highlighted" : "widget/text_field"), getX(), getY(), getWidth(), getHeight());
        int y = getY() + (getHeight() - 8) / 2;
        // Unlike Minecraft, the text is always cut from its start with no scrolling to follow the
        // cursor, no selection highlight is drawn, and the cursor never blinks and shows only at
        // the end.
        String shown = font.plainSubstrByWidth(value, getWidth() - 8);
        graphics.text(font, Component.literal(shown).getVisualOrderText(), getX() + 4, y, textColor, true);
        if (isFocused() && cursorPos >= shown.length()) graphics.text(font, "_", getX() + 4 + font.width(shown), y, textColor, true);
        if (value.isEmpty() && hint != null && !isFocused()) graphics.text(font, hint, getX() + 4, y, 0xFF808080);
    }
}
