/*
 * Holds wing, shield and aura designs and resolves which one a player wears. A built-in list is
 * replaced by refresh with designs built from CosmeticAssetManager descriptors, plus the fixed
 * auras. get searches the fixed auras before the current list. For the local player, equipped
 * reads the profile selection and requires AccountService.usable. Other players' choices come from
 * AccountService.look.
 */
package eu.velredex.client.cosmetics;

import eu.velredex.client.PixoClient;
import eu.velredex.client.config.ClientConfig;
import eu.velredex.client.network.AccountService;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;

public final class ExtraCosmetics {
    /**
     * Sheet cells run row by row, and each frame takes `variants` cells side by side.
     */
    public record Design(String id, String name, String kind, int frames, int fps, float width, float height,
                         float depth, float offsetY, float offsetZ, float flapSpeed, float flapAngle,
                         int columns, int rows, int variants) {
        public Identifier texture() { return kind.equals("aura") ? AuraModel.texture(id) : ContentTextures.texture(key()); }
        public float u(int frame, int variant, float edge) {
            // With 30 columns and 2 variants, frame 14 variant 1 is cell 29, so u runs from 29/30
            // to 1.
            return (Math.floorMod(frame * variants + variant, columns) + edge) / columns;
        }
        public float v(int frame, int variant, float edge) {
            // Integer division by columns gives the row. Frame 15 variant 0 is cell 30, which is
            // row 1, so with 12 rows v spans 1/12 to 2/12.
            return ((frame * variants + variant) / columns + edge) / rows;
        }
        /**
         * The base opening is 0.32 for two-variant wings and 0.5 otherwise, with the sine swing
         * added on top. The result feeds Axis rotation as radians.
         */
        public float flap(double seconds) { return (variants == 2 ? 0.32f : 0.5f) + (float) Math.sin(seconds * flapSpeed) * flapAngle; }
        public String key() { return kind + ":" + id; }
        /**
         * Without a descriptor, the frame loops on the design's own fps. For example, with fps 6
         * and 4 frames, 1.0 s gives 6 mod 4 = 2. A single frame always gives 0.
         */
        public int frame(double seconds) {
            var descriptor = CosmeticAssetManager.descriptor(key());
            if (descriptor == null) return frames <= 1 ? 0 : Math.floorMod((int) (seconds * fps), frames);
            return CosmeticAssetManager.frame(key(), seconds);
        }
    }

    public static final List<Design> AURAS = List.of(
            aura("charged_creeper", "Charged Creeper Aura"),
            aura("wither_armor", "Wither Armor Aura"),
            aura("enchant_glint", "Enchant Glint Aura"),
            aura("hacker", "Hacker Aura"));

    /**
     * An aura is a single-frame 1x1 sheet sized 0.6 by 1.8.
     */
    private static Design aura(String id, String name) {
        return new Design(id, name, "aura", 1, 1, 0.6f, 1.8f, 0, 0, 0, 0, 0, 1, 1, 1);
    }

    private ExtraCosmetics() {}
    /**
     * The list is volatile and replaced whole with an immutable list, so readers on other threads
     * see either the old list or the new one.
     */
    public static volatile List<Design> ALL = List.of(
            new Design("prism","Prism Wings","wing",4,6,1.05f,1.1f,0,0.12f,0.14f,3.8f,0.38f,1,4,1),
            new Design("prism","Prism Shield","shield",1,1,0.9f,0.9f,0.09f,0,0,0,0,1,1,1),
            new Design("firenyan","Firenyan Wings","wing",180,30,1.1f,1.2f,0,0.57f,0.14f,3.4f,0.29f,30,12,2),
            new Design("firenyan","Firenyan Shield","shield",180,30,0.9f,0.9f,0.13f,0,0,0,0,15,12,1));

    /**
     * Returns null for unknown keys. A fixed aura wins if the current list has the same key.
     */
    public static Design get(String key) {
        for (var a : AURAS) if (a.key().equals(key)) return a;
        for (var d : ALL) if (d.key().equals(key)) return d;
        return null;
    }
    /**
     * Any kind other than wing or aura reads the shield selection.
     */
    public static String selected(String kind) {
        ClientConfig.Profile p = PixoClient.config().profile();
        return kind.equals("wing") ? p.wingId : kind.equals("aura") ? p.auraId : p.shieldId;
    }
    public static void select(String kind, String id) {
        ClientConfig.Profile profile = PixoClient.config().profile();
        if (kind.equals("wing")) profile.wingId = id;
        else if (kind.equals("aura")) profile.auraId = id;
        else profile.shieldId = id;
    }
    /**
     * Returns "" for a null uuid, a player with no known look, or a local selection that is
     * unknown or not usable.
     */
    public static String equipped(UUID uuid, String kind) {
        if (uuid == null) return "";
        if (uuid.equals(Minecraft.getInstance().getUser().getProfileId())) {
            var id = kind + ":" + selected(kind);
            return get(id) == null || !AccountService.usable(id) ? "" : id;
        }
        var look = AccountService.look(uuid);
        return look == null ? "" : kind.equals("wing") ? look.wing() : kind.equals("aura") ? look.aura() : look.shield();
    }
    /**
     * Based on nanoTime, so only differences between values mean anything.
     */
    public static double seconds() { return System.nanoTime() / 1_000_000_000.0; }
    /**
     * Builds descriptor wings and shields, then descriptor auras, then the fixed auras. The
     * built-in wing and shield entries are not kept.
     */
    public static void refresh() {
        var values = new ArrayList<Design>();
        for (var descriptor : CosmeticAssetManager.descriptors())
            if (descriptor.type().equals("wing") || descriptor.type().equals("shield"))
                values.add(new Design(descriptor.localId(), descriptor.name(), descriptor.type(),
                        descriptor.integer("frames"), descriptor.integer("fps"), descriptor.number("width"),
                        descriptor.number("height"), descriptor.number("depth"), descriptor.number("offsetY"),
                        descriptor.number("offsetZ"), descriptor.number("flapSpeed"), descriptor.number("flapAngle"),
                        descriptor.integer("columns"), descriptor.integer("rows"), descriptor.integer("variants")));
        for (var descriptor : CosmeticAssetManager.descriptors())
            if (descriptor.type().equals("aura")) values.add(aura(descriptor.localId(), descriptor.name()));
        values.addAll(AURAS);
        ALL = List.copyOf(values);
    }

    /**
     * False when there is no descriptor for this design.
     */
    public static boolean contour(Design design) {
        var descriptor = CosmeticAssetManager.descriptor(design.key());
        return descriptor != null && descriptor.string("shape").equals("contour");
    }
}
