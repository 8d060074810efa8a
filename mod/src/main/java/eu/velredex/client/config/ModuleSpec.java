package eu.velredex.client.config;

import java.util.List;

/** One module of the menu: its card text, whether it is a HUD element, its default state and its options. */
public record ModuleSpec(String id, String name, String category, String description, boolean hud, boolean enabled, List<Option> options) {
    /** A setting; {@code initial} is a Boolean, Double or String and {@code kind} one of boolean, number, choice, color, text. */
    public record Option(String key, String label, String kind, Object initial, double min, double max, double step, List<String> choices) {
        /**
         * For every kind except number, min, max and step are 0. Choices are empty for every kind
         * except choice.
         */
        public static Option bool(String key, String label, boolean initial) { return new Option(key, label, "boolean", initial, 0, 0, 0, List.of()); }
        /**
         * The initial value is boxed as a Double, matching the "number" kind.
         */
        public static Option number(String key, String label, double initial, double min, double max, double step) { return new Option(key, label, "number", initial, min, max, step, List.of()); }
        /**
         * The initial value is not checked against the choices.
         */
        public static Option choice(String key, String label, String initial, String... choices) { return new Option(key, label, "choice", initial, 0, 0, 0, List.of(choices)); }
        public static Option color(String key, String label, String initial) { return new Option(key, label, "color", initial, 0, 0, 0, List.of()); }
        public static Option text(String key, String label, String initial) { return new Option(key, label, "text", initial, 0, 0, 0, List.of()); }
    }
}
