/*
 * Turns a string with ampersand codes into a styled component. Plain characters collect in a run,
 * and each run is appended with the style that was active while it was collected. "&" followed by
 * a colour or format code, or by "#" and six hex digits, switches the style. An unrecognised
 * sequence stays literal text.
 */
package eu.velredex.client.render;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.MutableComponent;

public final class SubtitleText {
    public static Component parse(String input) {
        MutableComponent output = Component.empty();
        StringBuilder run = new StringBuilder();
        Style active = Style.EMPTY;
        for (int i = 0; i < input.length(); i++) {
            char c = input.charAt(i);
            // An "&" as the last character, like any other character, is plain text.
            if (c != '&' || i + 1 >= input.length()) {
                run.append(c);
                continue;
            }
            char code = Character.toLowerCase(input.charAt(i + 1));
            Style next = null;
            int consumed = 1;
            // A hex colour needs seven characters after the "&". With consumed 7 plus the loop's
            // increment, "&#ff0000Hi" resumes at "H" and renders "Hi" with colour 0xff0000.
            if (code == '#' && i + 7 < input.length()) {
                String hex = input.substring(i + 2, i + 8);
                if (hex.matches("[0-9a-fA-F]{6}")) {
                    next = Style.EMPTY.withColor(Integer.parseInt(hex, 16));
                    consumed = 7;
                }
            } else {
                ChatFormatting format = ChatFormatting.getByCode(code);
                if (format != null) {
                    // RESET clears all styling, and a colour starts from an empty style, dropping
                    // formats. Other formats stack onto the active style.
                    next = format == ChatFormatting.RESET
                            ? Style.EMPTY
                            : "0123456789abcdef".indexOf(code) >= 0
                            ? Style.EMPTY.applyFormat(format)
                            : active.applyFormat(format);
                }
            }
            // An unknown code or bad hex keeps the "&", and the next character is read normally.
            if (next == null) {
                run.append(c);
            } else {
                // The pending text is flushed before switching, so it keeps the old style;
                // back-to-back codes add no empty pieces.
                if (!run.isEmpty()) {
                    output.append(Component.literal(run.toString()).withStyle(active));
                    run.setLength(0);
                }
                active = next;
                i += consumed;
            }
        }
        // Flushes the final run. Empty input yields an empty component.
        if (!run.isEmpty()) output.append(Component.literal(run.toString()).withStyle(active));
        return output;
    }

    private SubtitleText() {
    }
}
