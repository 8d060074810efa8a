package eu.velredex.client.render;

import net.minecraft.class_124;
import net.minecraft.class_2561;
import net.minecraft.class_2583;
import net.minecraft.class_5250;

public final class SubtitleText {
    public static class_2561 parse(String input) {
        class_5250 output = class_2561.method_43473();
        StringBuilder run = new StringBuilder();
        class_2583 active = class_2583.field_24360;
        for (int i = 0; i < input.length(); i++) {
            char c = input.charAt(i);
            if (c != '&' || i + 1 >= input.length()) {
                run.append(c);
                continue;
            }
            char code = Character.toLowerCase(input.charAt(i + 1));
            class_2583 next = null;
            int consumed = 1;
            if (code == '#' && i + 7 < input.length()) {
                String hex = input.substring(i + 2, i + 8);
                if (hex.matches("[0-9a-fA-F]{6}")) {
                    next = class_2583.field_24360.method_36139(Integer.parseInt(hex, 16));
                    consumed = 7;
                }
            } else {
                class_124 format = class_124.method_544(code);
                if (format != null) {
                    next = format == class_124.field_1070
                            ? class_2583.field_24360
                            : "0123456789abcdef".indexOf(code) >= 0
                            ? class_2583.field_24360.method_27706(format)
                            : active.method_27706(format);
                }
            }
            if (next == null) {
                run.append(c);
            } else {
                if (!run.isEmpty()) {
                    output.method_10852(class_2561.method_43470(run.toString()).method_27696(active));
                    run.setLength(0);
                }
                active = next;
                i += consumed;
            }
        }
        if (!run.isEmpty()) output.method_10852(class_2561.method_43470(run.toString()).method_27696(active));
        return output;
    }

    private SubtitleText() {
    }
}
