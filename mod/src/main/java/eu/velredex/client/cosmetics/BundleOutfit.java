/*
 * Chooses one cosmetic per kind from a bundle whose members are written kind:style, aiming for one
 * style across kinds.
 */
package eu.velredex.client.cosmetics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public final class BundleOutfit {
    private BundleOutfit() {
    }

    // Picks one item per kind, preferring the style of the current cape, icon or first available anchor
    public static List<String> select(List<String> members, String cape, String icon) {
        if (members.isEmpty()) return List.of();
        TreeMap<String, List<String>> choices = new TreeMap<>();
        for (String member : members) {
            int colon = member.indexOf(':');
            // Members with no colon, or with a colon first, have no kind and are skipped.
            if (colon < 1) continue;
            choices.computeIfAbsent(member.substring(0, colon), ignored -> new ArrayList<>()).add(member);
        }
        choices.values().forEach(Collections::sort);
        // The anchor must itself be a member. Otherwise the first sorted entry of the first
        // present kind, in cape, icon, wing, shield order, is used.
        String anchor = members.contains(cape) ? cape : members.contains(icon) ? icon : null;
        if (anchor == null) {
            for (String slot : List.of("cape", "icon", "wing", "shield")) {
                if (choices.containsKey(slot)) {
                    anchor = choices.get(slot).getFirst();
                    break;
                }
            }
        }
        String style = anchor == null ? null : anchor.substring(anchor.indexOf(':') + 1);
        ArrayList<String> result = new ArrayList<>();
        for (Map.Entry<String, List<String>> entry : choices.entrySet()) {
            List<String> items = entry.getValue();
            String match = style == null ? null : entry.getKey() + ":" + style;
            String current = entry.getKey().equals("cape") ? cape : entry.getKey().equals("icon") ? icon : "";
            // For each kind, take the anchor's style, else the worn cape or icon, else the
            // alphabetically first. For cape:red, icon:blue, icon:red and wing:green with cape:red
            // worn, this yields cape:red, icon:red, wing:green.
            result.add(items.contains(match) ? match : items.contains(current) ? current : items.getFirst());
        }
        return List.copyOf(result);
    }
}
