/*
 * Builds display labels for cosmetic ids of the form "kind:localId". One method adds the kind's
 * word to a name, and the other picks a collection label from the local part.
 */
package eu.velredex.client.cosmetics;

import java.util.Locale;

public final class CosmeticLabels {
    /**
     * The id must contain ':', or substring gets -1 and throws. For "wing:x", "Blue" becomes "Blue
     * Wings", while "Prism Wings" stays as it is because the suffix is matched without regard to
     * case. An unknown kind gives an empty suffix and returns current unchanged.
     */
    public static String name(String id, String current) {
        String suffix = switch (id.substring(0, id.indexOf(':'))) {
            case "cape" -> "Cape";
            case "wing" -> "Wings";
            case "shield" -> "Shield";
            case "aura" -> "Aura";
            case "emote" -> "Emote";
            case "icon" -> "Icon";
            case "bundle" -> "Bundle";
            default -> "";
        };
        // This id returns a fixed label, whatever current is.
        if (id.equals("bundle:prism")) return "Prism Bundle";
        return suffix.isEmpty() || current.toLowerCase(Locale.ROOT).endsWith(" " + suffix.toLowerCase(Locale.ROOT))
                ? current : current + " " + suffix;
    }

    /**
     * Any local id other than those listed gets an empty label.
     */
    public static String collection(String id) {
        var local = id.substring(id.indexOf(':') + 1);
        if (local.equals("firenyan") || local.startsWith("firenyan_")) return "Sonix Collection";
        return local.equals("prism") ? "Prism Collection" : "";
    }

    private CosmeticLabels() {}
}
