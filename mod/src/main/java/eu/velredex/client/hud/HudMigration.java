/*
 * Estimates the viewport height a layout was saved for, using free metric modules stacked in one
 * column. Such modules sat 14 * scale pixels apart, so their y gap, read as a fraction of the
 * height, gives a height of 14 * scale / gap; a gap of 0.0175 at scale 1 gives 800.
 */
package eu.velredex.client.hud;

import eu.velredex.client.config.ClientConfig;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Estimates the viewport height an older layout was saved against from the vertical spacing of
 * stacked metric modules.
 */
public final class HudMigration {
    public static double referenceHeight(ClientConfig config, double fallback) {
        List<ClientConfig.State> states = new ArrayList<>();
        for (String id : List.of("fps", "cps", "clock", "combo", "reach",
                "speedometer", "ping")) {
            ClientConfig.State state = config.state(id);
            if (state != null && state.enabled && state.widthReference > 0 && state.anchorY == -1) {
                states.add(state);
            }
        }
        // Sorting by x and then by y puts each column's modules next to each other, top first.
        states.sort(Comparator.comparingDouble((ClientConfig.State s) -> s.x)
                .thenComparingDouble(s -> s.y));

        List<Double> candidates = new ArrayList<>();
        for (int i = 1; i < states.size(); i++) {
            ClientConfig.State upper = states.get(i - 1), lower = states.get(i);
            if (Math.abs(upper.x - lower.x) > .0001 || lower.y - upper.y < .001
                    || Math.abs(upper.number("scale") - lower.number("scale")) > .001) {
                continue;
            }
            // Stacked modules were 14*scale GUI pixels apart.
            double gui = 14 * upper.number("scale") / (lower.y - upper.y);
            double physical = gui;
            if (physical >= 200 && physical <= 2160) candidates.add(physical);
        }
        // Returns the rounded upper median of the first estimate that at least five estimates,
        // itself included, match within 1 pixel; otherwise returns fallback.
        for (double candidate : candidates) {
            List<Double> matches = candidates.stream()
                    .filter(other -> Math.abs(other - candidate) < 1).sorted().toList();
            if (matches.size() >= 5) return Math.rint(matches.get(matches.size() / 2));
        }
        return fallback;
    }

    private HudMigration() {}
}
