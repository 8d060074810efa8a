/*
 * Parses one Minecraft-style geometry JSON into an immutable tree of bones, each with cubes and
 * normalized per-face UVs, and draws that tree as quads through a PoseStack. Parsing first indexes
 * every bone by name in declaration order, then bakes a subtree from each parentless bone;
 * children are found by scanning the index for matching parent fields. A shared seen set and cube
 * counter enforce limits across the whole tree. Rendering pushes one pose per bone, moves by the
 * pivot offset from its parent, and applies the static rotation and then the animation sampled at
 * the tick. It then emits each cube's faces and recurses into the children before popping.
 */
package eu.velredex.client.emotes;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import eu.velredex.client.cosmetics.CosmeticMesh;
import eu.velredex.client.emotes.EmoteAnimation.Vec;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Minecraft geometry subset with UV-box and per-face UVs. */
public record EmoteGeometry(List<Bone> roots, int textureWidth, int textureHeight) {
    /**
     * The index of each name is also its index into the points and normals arrays in render, so
     * reordering this list changes which corners and normal a face's UVs land on.
     */
    static final List<String> FACES = List.of("west", "east", "down", "up", "north", "south");

    /**
     * Pivot and rotation are in model pixels and degrees; children are drawn in this bone's
     * transformed frame.
     */
    public record Bone(String name, Vec pivot, Vec rotation, List<Cube> cubes, List<Bone> children) {}
    /**
     * Pivot defaults to the owning bone's pivot; faces holds only the sides that were defined, and
     * render skips the rest.
     */
    public record Cube(Vec origin, Vec size, Vec pivot, Vec rotation, double inflate, Map<String, Face> faces) {}
    /** Normalized UV rectangle: u0, v0, u1, v1. */
    public record Face(float[] uv) {}

    /**
     * Rejects input unless there is exactly one geometry entry, every bone name matches
     * [A-Za-z0-9_]{1,64} and is unique, and there are at most 64 bones.
     */
    public static EmoteGeometry parse(JsonObject root) {
        JsonArray list = root.getAsJsonArray("minecraft:geometry");
        if (list == null || list.size() != 1) throw new IllegalArgumentException("One geometry per emote");
        JsonObject out = list.get(0).getAsJsonObject();
        JsonObject desc = out.getAsJsonObject("description");
        int tw = (int) EmoteAnimation.number(desc.get("texture_width"), 1, 2048);
        int th = (int) EmoteAnimation.number(desc.get("texture_height"), 1, 2048);
        LinkedHashMap<String, JsonObject> source = new LinkedHashMap<>();
        for (JsonElement e : out.getAsJsonArray("bones")) {
            JsonObject bone = e.getAsJsonObject();
            String name = bone.get("name").getAsString();
            // put returns the earlier value for a repeated name, which flags duplicates; the size
            // test runs after the insert, so the 65th bone fails.
            if (!name.matches("[A-Za-z0-9_]{1,64}") || source.put(name, bone) != null || source.size() > 64)
                throw new IllegalArgumentException("Geometry bones");
        }
        ArrayList<Bone> roots = new ArrayList<>();
        HashSet<String> seen = new HashSet<>();
        // A one-element array serves as a counter that the recursive bake calls all increment, so
        // the cube limit covers the whole model, not one bone.
        int[] cubes = {0};
        // Roots are baked in declaration order because the index is a LinkedHashMap.
        for (Map.Entry<String, JsonObject> bone : source.entrySet())
            if (!bone.getValue().has("parent")) roots.add(bake(bone.getKey(), source, seen, cubes, 0, tw, th));
        // A bone whose parent names no existing bone, or whose ancestors form a loop, is never
        // reached from a root, so seen ends up smaller than source.
        if (seen.size() != source.size() || roots.isEmpty()) throw new IllegalArgumentException("Missing parent or cyclic geometry");
        return new EmoteGeometry(List.copyOf(roots), tw, th);
    }

    private static Bone bake(String name, Map<String, JsonObject> source, Set<String> seen, int[] cubes, int depth, int tw, int th) {
        // Depth starts at 0 for roots, so at most 17 nested levels are accepted.
        if (depth > 16 || !seen.add(name)) throw new IllegalArgumentException("Bone hierarchy");
        JsonObject bone = source.get(name);
        Vec pivot = vector(bone, "pivot", Vec.ZERO);
        ArrayList<Cube> built = new ArrayList<>();
        if (bone.has("cubes")) for (JsonElement c : bone.getAsJsonArray("cubes")) {
            // The counter is pre-incremented, so the 257th cube anywhere in the model throws.
            if (++cubes[0] > 256) throw new IllegalArgumentException("Cube count");
            JsonObject json = c.getAsJsonObject();
            Vec origin = vector(json, "origin", Vec.ZERO), size = vector(json, "size", Vec.ZERO);
            // Zero extents are allowed, which permits flat planes; only negative sizes are
            // rejected.
            if (size.x() < 0 || size.y() < 0 || size.z() < 0) throw new IllegalArgumentException("Cube size");
            JsonElement uv = json.get("uv");
            LinkedHashMap<String, Face> faces = new LinkedHashMap<>();
            // An array [u, v] is box UV: the six faces are laid out as the standard cube net from
            // that corner. For size 4x6x2 at [0, 0]: west (0,2) 2x6, north (2,2) 4x6, east (6,2)
            // 2x6, south (8,2) 4x6, up (2,0) 4x2, down (6,0) 4x2.
            if (uv.isJsonArray()) {
                JsonArray box = uv.getAsJsonArray();
                if (box.size() != 2) throw new IllegalArgumentException("Box UV");
                double u = EmoteAnimation.number(box.get(0), -8192, 8192), v = EmoteAnimation.number(box.get(1), -8192, 8192);
                double w = size.x(), h = size.y(), d = size.z();
                face(faces, "west", u, v + d, d, h, tw, th);
                face(faces, "north", u + d, v + d, w, h, tw, th);
                face(faces, "east", u + d + w, v + d, d, h, tw, th);
                face(faces, "south", u + 2 * d + w, v + d, w, h, tw, th);
                face(faces, "up", u + d, v, w, d, tw, th);
                face(faces, "down", u + d + w, v, w, d, tw, th);
            } else for (String f : FACES) if (uv.getAsJsonObject().has(f)) {
                JsonObject side = uv.getAsJsonObject().getAsJsonObject(f); JsonArray st = side.getAsJsonArray("uv"), sd = side.getAsJsonArray("uv_size");
                if (st.size() != 2 || sd.size() != 2) throw new IllegalArgumentException("Face UV");
                face(faces, f, EmoteAnimation.number(st.get(0), -8192, 8192), EmoteAnimation.number(st.get(1), -8192, 8192),
                        EmoteAnimation.number(sd.get(0), -8192, 8192), EmoteAnimation.number(sd.get(1), -8192, 8192), tw, th);
            }
            // Mirroring swaps u0 and u1 on every face, flipping each texture horizontally while
            // keeping v unchanged.
            if (json.has("mirror") && json.get("mirror").getAsBoolean())
                faces.replaceAll((name2, face) -> new Face(new float[] { face.uv[2], face.uv[1], face.uv[0], face.uv[3] }));
            // A cube without its own pivot rotates about the bone's pivot; inflate is bounded to
            // ±4 and defaults to 0.
            built.add(new Cube(origin, size, vector(json, "pivot", pivot), vector(json, "rotation", Vec.ZERO),
                    json.has("inflate") ? EmoteAnimation.number(json.get("inflate"), -4, 4) : 0, Map.copyOf(faces)));
        }
        ArrayList<Bone> children = new ArrayList<>();
        // Every bone is scanned for each parent, which is quadratic but bounded by the 64-bone
        // limit.
        for (Map.Entry<String, JsonObject> child : source.entrySet())
            if (child.getValue().has("parent") && child.getValue().get("parent").getAsString().equals(name))
                children.add(bake(child.getKey(), source, seen, cubes, depth + 1, tw, th));
        return new Bone(name, pivot, vector(bone, "rotation", Vec.ZERO), List.copyOf(built), List.copyOf(children));
    }

    /**
     * Converts a pixel rectangle to texture fractions; for u=2, w=4 on a 64-wide texture,
     * u0=0.03125 and u1=0.09375.
     */
    private static void face(Map<String, Face> out, String name, double u, double v, double w, double h, int tw, int th) {
        out.put(name, new Face(new float[] { (float)(u / tw), (float)(v / th), (float)((u + w) / tw), (float)((v + h) / th) }));
    }
    private static Vec vector(JsonObject object, String name, Vec fallback) {
        // Rotations get a bound of 3600 degrees, while origins, sizes and pivots get 128 pixels.
        return object.has(name) ? EmoteAnimation.vec(object.get(name), name.equals("rotation") ? 3600 : 128) : fallback;
    }

    public void render(PoseStack pose, VertexConsumer out, EmoteAnimation animation, double tick, int light, int overlay, int tint) {
        // Roots are measured from (0, 24, 0), so a root pivot at y=24 causes no translation and
        // one at y=12 moves the pose 0.75 blocks along +y.
        for (Bone root : roots) render(root, new Vec(0, 24, 0), pose, out, animation, tick, light, overlay, tint);
    }

    private void render(Bone bone, Vec parent, PoseStack pose, VertexConsumer out, EmoteAnimation animation, double tick, int light, int overlay, int tint) {
        // Moving by the pivot difference keeps the pose at this bone's pivot; the matching pop at
        // the end also undoes the children's transforms.
        pose.pushPose(); move(pose, bone.pivot.x() - parent.x(), bone.pivot.y() - parent.y(), bone.pivot.z() - parent.z());
        // A bone with no track in the animation keeps only its static rotation.
        EmoteAnimation.Bone motion = animation.bones().get(bone.name); rotate(pose, bone.rotation);
        // The animated offset is applied after the static rotation, so it moves along the rotated
        // axes.
        if (motion != null) { Vec p = motion.position().at(tick); move(pose, p.x(), p.y(), p.z()); rotate(pose, motion.rotation().at(tick));
            // Scale comes last, so it scales about the pivot and affects this bone's cubes and all
            // its children.
            Vec s = motion.scale().at(tick); pose.scale((float) s.x(), (float) s.y(), (float) s.z()); }
        for (Cube cube : bone.cubes) {
            // The pose sits at the bone pivot, so the cube's pivot is reached by the difference
            // between the two.
            pose.pushPose(); move(pose, cube.pivot.x() - bone.pivot.x(), cube.pivot.y() - bone.pivot.y(), cube.pivot.z() - bone.pivot.z());
            rotate(pose, cube.rotation);
            // Corners are taken relative to the cube pivot, grown by inflate on every side, and
            // divided by 16 to convert pixels to blocks. Y is negated like in move, so y1 comes
            // from the cube's top: origin.y 0, size.y 8 and pivot.y 0 give y1=-0.5 and y2=0.
            float x1 = (float)((cube.origin.x() - cube.pivot.x() - cube.inflate) / 16), x2 = (float)((cube.origin.x() + cube.size.x() - cube.pivot.x() + cube.inflate) / 16);
            float y1 = (float)(-(cube.origin.y() + cube.size.y() - cube.pivot.y() + cube.inflate) / 16), y2 = (float)(-(cube.origin.y() - cube.pivot.y() - cube.inflate) / 16);
            float z1 = (float)((cube.origin.z() - cube.pivot.z() - cube.inflate) / 16), z2 = (float)((cube.origin.z() + cube.size.z() - cube.pivot.z() + cube.inflate) / 16);
            // Four corners per face, in the same order as FACES, wound so that they pair with the
            // UV corner selection below.
            float[][][] points = {
                    {{x1,y1,z2},{x1,y2,z2},{x1,y2,z1},{x1,y1,z1}}, {{x2,y1,z1},{x2,y2,z1},{x2,y2,z2},{x2,y1,z2}},
                    {{x1,y2,z1},{x1,y2,z2},{x2,y2,z2},{x2,y2,z1}}, {{x1,y1,z2},{x1,y1,z1},{x2,y1,z1},{x2,y1,z2}},
                    {{x1,y1,z1},{x1,y2,z1},{x2,y2,z1},{x2,y1,z1}}, {{x2,y1,z2},{x2,y2,z2},{x1,y2,z2},{x1,y1,z2}}};
            float[][] normals = {{-1,0,0},{1,0,0},{0,1,0},{0,-1,0},{0,0,-1},{0,0,1}};
            for (int i = 0; i < 6; i++) { Face face = cube.faces.get(FACES.get(i)); if (face == null) continue;
                float[] u = face.uv; for (int j = 0; j < 4; j++) { float[] p = points[i][j], n = normals[i];
                    // Corners 0 and 1 take u0 while 2 and 3 take u1; corners 0 and 3 take v0 while
                    // 1 and 2 take v1.
                    CosmeticMesh.vertex(pose.last(), out, p[0], p[1], p[2], j < 2 ? u[0] : u[2], j == 0 || j == 3 ? u[1] : u[3],
                            n[0], n[1], n[2], light, overlay, tint); } }
            pose.popPose();
        }
        // Children get this bone's unanimated pivot as their reference, because the pose already
        // includes this bone's transforms.
        for (Bone child : bone.children) render(child, bone.pivot, pose, out, animation, tick, light, overlay, tint);
        pose.popPose();
    }

    /**
     * Converts pixels to blocks and flips y, matching the negated y in the cube corner math.
     */
    private static void move(PoseStack pose, double x, double y, double z) { pose.translate(x / 16, -y / 16, z / 16); }
    /**
     * Rotates about Z, then Y, then X, negating the Z and X angles.
     */
    public static void rotate(PoseStack pose, Vec r) { pose.rotate(Axis.ZP.rotationDegrees((float)-r.z())); pose.rotate(Axis.YP.rotationDegrees((float)r.y())); pose.rotate(Axis.XP.rotationDegrees((float)-r.x())); }
}
