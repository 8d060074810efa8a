/*
 * Lays out the chat right-click popup: which actions it lists, each row's offset, the total
 * height, and where the popup sits on screen. A message menu lists all seven actions, with an
 * extra gap after the first three; any other menu lists the four tab actions only. at maps a y
 * offset back to an action using the same row math, so drawing and hit-testing agree.
 */
package eu.velredex.client.chat;

import java.util.List;

public final class ChatContextActions {
    public static final int WIDTH = 174;
    public static final int ROW = 21;
    public static final int PADDING = 6;
    /**
     * Extra space between the message actions and the tab actions in a message menu.
     */
    public static final int GAP = 7;

    public enum Action {
        COPY("Copy message"),
        FROM_MESSAGE("New tab from this"),
        RULE("New rule from this"),
        SEARCH("Search tab"),
        EDIT("Edit tab"),
        NEW_TAB("New tab"),
        NEW_WINDOW("New window");
        public final String label;

        Action(String label) {
            this.label = label;
        }
    }

    /**
     * List order follows the enum order and sets the row indexes used by rowY and at.
     */
    public static List<Action> actions(boolean message) {
        return message ? List.of(Action.values())
                : List.of(Action.SEARCH, Action.EDIT, Action.NEW_TAB, Action.NEW_WINDOW);
    }

    public static int rowY(boolean message, int index) {
        // Index 3 in a message menu is 6 + 63 + 7 = 76, while the same index in a tab menu is 69.
        return PADDING + index * ROW + (message && index >= 3 ? GAP : 0);
    }

    public static int height(boolean message) {
        // A message menu is 12 + 7 × 21 + 7 = 166 tall; a tab menu is 12 + 4 × 21 = 96.
        return PADDING * 2 + actions(message).size() * ROW + (message ? GAP : 0);
    }

    /**
     * Clamps the popup into the screen with a 2-pixel margin, with the left and top edges winning
     * if the screen is too small.
     */
    public static ChatGeometry.Rect fit(int mouseX, int mouseY, int screenWidth, int screenHeight, boolean message) {
        return new ChatGeometry.Rect(
                Math.max(2, Math.min(screenWidth - WIDTH - 2, mouseX)),
                Math.max(2, Math.min(screenHeight - height(message) - 2, mouseY)), WIDTH, height(message));
    }

    /**
     * Tries right, left, above and then below the message, each 8 pixels away; the first that fits
     * fully is used.
     */
    public static ChatGeometry.Rect besideMessage(ChatGeometry.Rect message, int mouseX, int mouseY,
            int screenWidth, int screenHeight) {
        int popupHeight = height(true);
        int gap = 8;
        if (message.x() + message.w() + gap + WIDTH <= screenWidth - 2)
            return fit((int) Math.ceil(message.x() + message.w() + gap), mouseY, screenWidth, screenHeight, true);
        if (message.x() - gap - WIDTH >= 2)
            return fit((int) message.x() - gap - WIDTH, mouseY, screenWidth, screenHeight, true);
        if (message.y() - gap - popupHeight >= 2)
            return fit(mouseX, (int) message.y() - gap - popupHeight, screenWidth, screenHeight, true);
        if (message.y() + message.h() + gap + popupHeight <= screenHeight - 2)
            return fit(mouseX, (int) Math.ceil(message.y() + message.h() + gap), screenWidth, screenHeight, true);
        // When no side fits, the popup goes left of the message's dots control and is then clamped
        // to the screen.
        return fit((int) ChatMessageArea.dots(message).x() - gap - WIDTH, mouseY, screenWidth, screenHeight, true);
    }

    /**
     * y is relative to the popup's top; padding, the gap and anything past the last row give null.
     */
    public static Action at(boolean message, double y) {
        List<Action> visible = actions(message);
        for (int i = 0; i < visible.size(); i++)
            if (y >= rowY(message, i) && y < rowY(message, i) + ROW) return visible.get(i);
        return null;
    }

    private ChatContextActions() {
    }
}
