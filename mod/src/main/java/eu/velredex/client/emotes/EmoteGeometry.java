/*
 * Parses a single "minecraft:geometry" JSON model into an immutable tree of bones, cubes and
 * per-face UV rectangles, and draws that tree through a PoseStack. parse checks the bone list and
 * hands each parentless bone to bake. bake recurses into child bones, reads each cube and turns
 * pixel UVs into texture fractions through face. render walks the same tree on each call,
 * combining each bone's rest pivot and rotation with the EmoteAnimation channels sampled at the
 * given time, then emits one quad per stored face. Positions are in model pixels; move and the
 * cube corner maths divide them by 16 and negate Y.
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
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

public record EmoteGeometry(List<Bone> roots, int textureWidth, int textureHeight) {
   /**
    * Face names in a fixed order, used both when reading per-face UVs and when indexing the quads
    * and normals in render, so position i here must match position i there.
    */
   static final List<String> FACES = List.of("west", "east", "down", "up", "north", "south");

   public static EmoteGeometry parse(JsonObject root) {
      JsonArray models = root.getAsJsonArray("minecraft:geometry");
      // A missing array, or zero or several geometry entries, fall through to the final throw.
      if (models != null && models.size() == 1) {
         JsonObject model = models.get(0).getAsJsonObject();
         JsonObject description = model.getAsJsonObject("description");
         // Texture sizes are read through EmoteAnimation.number with the range 1 to 2048 and
         // truncated to int; every UV is later divided by them.
         int width = (int)EmoteAnimation.number(description.get("texture_width"), 1.0D, 2048.0D);
         int height = (int)EmoteAnimation.number(description.get("texture_height"), 1.0D, 2048.0D);
         // Insertion order is kept, so roots and children are baked, and therefore rendered, in
         // file order.
         LinkedHashMap<String, JsonObject> source = new LinkedHashMap<>();

         for(JsonElement boneValue : model.getAsJsonArray("bones")) {
            JsonObject json = boneValue.getAsJsonObject();
            String name = json.get("name").getAsString();
            // A duplicate name makes put return the earlier object, and the 65th distinct bone
            // pushes the size past 64; either rejects the model.
            if (!name.matches("[A-Za-z0-9_]{1,64}") || source.put(name, json) != null || source.size() > 64) {
               throw new IllegalArgumentException("Geometry bones");
            }
         }

         ArrayList<Bone> roots = new ArrayList<>();
         HashSet<String> visited = new HashSet<>();
         // A one-element array, so every recursive bake call increments the same cube total.
         int[] cubes = new int[]{0};
         Iterator<Entry<String, JsonObject>> entries = source.entrySet().iterator();

         while(entries.hasNext()) {
            Entry<String, JsonObject> entry = entries.next();
            // Only bones without a parent key start a subtree; every other bone must be reached
            // from one of these.
            if (!((JsonObject)entry.getValue()).has("parent")) {
               roots.add(bake(entry.getKey(), source, visited, cubes, 0, width, height));
            }
         }

         // A bone whose parent names an absent bone, or a loop of bones parenting each other, is
         // never reached from a root and never enters visited, so visited ends up smaller than
         // source.
         if (visited.size() != source.size() || roots.isEmpty()) {
            throw new IllegalArgumentException("Missing parent or cyclic geometry");
         } else {
            return new EmoteGeometry(List.copyOf(roots), width, height);
         }
      } else {
         throw new IllegalArgumentException("One geometry per emote");
      }
   }

   /**
    * Builds one bone and then, recursively, every bone whose parent is this name, scanning the
    * whole source map for each bone. A depth above 16 or an already visited name throws, and
    * visited doubles as the reachability record that parse checks afterwards.
    */
   private static Bone bake(String name, Map<String, JsonObject> source, Set<String> visited, int[] cubes, int depth, int width, int height) {
      if (depth <= 16 && visited.add(name)) {
         JsonObject json = source.get(name);
         Vec pivot = vector(json, "pivot", Vec.ZERO);
         ArrayList<Cube> cube = new ArrayList<>();
         if (json.has("cubes")) {
            Iterator<JsonElement> cubeValues = json.getAsJsonArray("cubes").iterator();

            while(cubeValues.hasNext()) {
               JsonElement cubeValue = cubeValues.next();
               // The counter spans all bones, so the 257th cube anywhere in the model throws.
               if (++cubes[0] > 256) {
                  throw new IllegalArgumentException("Cube count");
               }

               JsonObject cubeJson = cubeValue.getAsJsonObject();
               Vec origin = vector(cubeJson, "origin", Vec.ZERO);
               Vec size = vector(cubeJson, "size", Vec.ZERO);
               // Zero-size cubes are allowed; only negative extents are rejected.
               if (size.x() < 0.0D || size.y() < 0.0D || size.z() < 0.0D) {
                  throw new IllegalArgumentException("Cube size");
               }

               JsonElement uv = cubeJson.get("uv");
               LinkedHashMap<String, Face> faces = new LinkedHashMap<>();
               if (uv.isJsonArray()) {
                  JsonArray values = uv.getAsJsonArray();
                  if (values.size() != 2) {
                     throw new IllegalArgumentException("Box UV");
                  }

                  // Box UV: all six faces unwrapped around the given texture offset
                  double u = EmoteAnimation.number(values.get(0), -8192.0D, 8192.0D);
                  double v = EmoteAnimation.number(values.get(1), -8192.0D, 8192.0D);
                  double x = size.x();
                  double y = size.y();
                  double z = size.z();
                  // With size (8, 12, 4) and uv (0, 16): west starts at (0, 20) spanning 4x12,
                  // north at (4, 20) spanning 8x12, east at (12, 20), south at (16, 20), up at (4,
                  // 16) spanning 8x4 and down at (12, 16).
                  face(faces, "west", u, v + z, z, y, width, height);
                  face(faces, "north", u + z, v + z, x, y, width, height);
                  face(faces, "east", u + z + x, v + z, z, y, width, height);
                  face(faces, "south", u + 2.0D * z + x, v + z, x, y, width, height);
                  face(faces, "up", u + z, v, x, z, width, height);
                  face(faces, "down", u + z + x, v, x, z, width, height);
               } else {
                  // Per-face UV objects are read in FACES order; a side with no entry gets no face
                  // and render skips it.
                  Iterator<String> sides = FACES.iterator();

                  while(sides.hasNext()) {
                     String side = sides.next();
                     if (uv.getAsJsonObject().has(side)) {
                        JsonObject facing = uv.getAsJsonObject().getAsJsonObject(side);
                        JsonArray origin2 = facing.getAsJsonArray("uv");
                        JsonArray sizes = facing.getAsJsonArray("uv_size");
                        if (origin2.size() != 2 || sizes.size() != 2) {
                           throw new IllegalArgumentException("Face UV");
                        }

                        face(faces, side, EmoteAnimation.number(origin2.get(0), -8192.0D, 8192.0D), EmoteAnimation.number(origin2.get(1), -8192.0D, 8192.0D), EmoteAnimation.number(sizes.get(0), -8192.0D, 8192.0D), EmoteAnimation.number(sizes.get(1), -8192.0D, 8192.0D), width, height);
                     }
                  }
               }

               // Mirroring swaps the left and right U edges of each face, flipping the texture
               // horizontally and leaving V as it was.
               if (cubeJson.has("mirror") && cubeJson.get("mirror").getAsBoolean()) {
                  faces.replaceAll((k, v) -> {
                     return new Face(new float[]{((Face)v).uv[2], ((Face)v).uv[1], ((Face)v).uv[0], ((Face)v).uv[3]});
                  });
               }

               // A cube without its own pivot rotates about the bone pivot; inflate is read in the
               // range -4 to 4 and grows the box by that amount on every side.
               cube.add(new Cube(origin, size, vector(cubeJson, "pivot", pivot), vector(cubeJson, "rotation", Vec.ZERO), cubeJson.has("inflate") ? EmoteAnimation.number(cubeJson.get("inflate"), -4.0D, 4.0D) : 0.0D, Map.copyOf(faces)));
            }
         }

         // Scans every bone for ones that name this bone as parent and recurses into each with
         // depth + 1.
         ArrayList<Bone> boneChildren = new ArrayList<>();
         Iterator<Entry<String, JsonObject>> entries = source.entrySet().iterator();

         while(entries.hasNext()) {
            Entry<String, JsonObject> entry = entries.next();
            if (((JsonObject)entry.getValue()).has("parent") && ((JsonObject)entry.getValue()).get("parent").getAsString().equals(name)) {
               boneChildren.add(bake(entry.getKey(), source, visited, cubes, depth + 1, width, height));
            }
         }

         return new Bone(name, pivot, vector(json, "rotation", Vec.ZERO), List.copyOf(cube), List.copyOf(boneChildren));
      } else {
         throw new IllegalArgumentException("Bone hierarchy");
      }
   }

   /**
    * Stores a face as [u0, v0, u1, v1] in texture fractions; for example u 16 and width 8 on a
    * 64-wide texture give u0 0.25 and u1 0.375.
    */
   private static void face(Map<String, Face> output, String name, double u, double v, double width, double height, int textureWidth, int textureHeight) {
      output.put(name, new Face(new float[]{(float)(u / (double)textureWidth), (float)(v / (double)textureHeight), (float)((u + width) / (double)textureWidth), (float)((v + height) / (double)textureHeight)}));
   }

   private static Vec vector(JsonObject json, String key, Vec fallback) {
      // An absent key yields the fallback; a present one goes through EmoteAnimation.vec with 3600
      // passed for rotation and 128 for any other key.
      return json.has(key) ? EmoteAnimation.vec(json.get(key), key.equals("rotation") ? 3600.0D : 128.0D) : fallback;
   }

   /**
    * Each root is placed relative to (0, 24, 0), so a root pivoted at y 24 gets no translation,
    * and one at y 12 is moved by 0.75 along pose Y after move negates it.
    */
   public void render(PoseStack pose, VertexConsumer consumer, EmoteAnimation animation, double time, int light, int overlay, int color) {
      Iterator<Bone> bones = this.roots.iterator();

      while(bones.hasNext()) {
         Bone root = bones.next();
         this.render(root, new Vec(0.0D, 24.0D, 0.0D), pose, consumer, animation, time, light, overlay, color);
      }

   }

   /**
    * For each bone: move from the parent pivot to this pivot, apply the rest rotation, then the
    * animated position, rotation and scale, so the animation acts about the pivot. The push/pop
    * pair limits all of this, children included, to this subtree.
    */
   private void render(Bone bone, Vec parent, PoseStack pose, VertexConsumer consumer, EmoteAnimation animation, double time, int light, int overlay, int color) {
      pose.pushPose();
      move(pose, bone.pivot.x() - parent.x(), bone.pivot.y() - parent.y(), bone.pivot.z() - parent.z());
      // A bone with no matching animation entry keeps only its rest pose.
      EmoteAnimation.Bone motion = (EmoteAnimation.Bone)animation.bones().get(bone.name);
      rotate(pose, bone.rotation);
      if (motion != null) {
         Vec position = motion.position().at(time);
         move(pose, position.x(), position.y(), position.z());
         rotate(pose, motion.rotation().at(time));
         Vec scale = motion.scale().at(time);
         pose.scale((float)scale.x(), (float)scale.y(), (float)scale.z());
      }

      Iterator<Cube> cubes = bone.cubes.iterator();

      while(cubes.hasNext()) {
         Cube cube = cubes.next();
         pose.pushPose();
         // Cubes are placed relative to the bone pivot and rotate about their own pivot; the
         // corners below are measured from that pivot.
         move(pose, cube.pivot.x() - bone.pivot.x(), cube.pivot.y() - bone.pivot.y(), cube.pivot.z() - bone.pivot.z());
         rotate(pose, cube.rotation);
         float x1 = (float)((cube.origin.x() - cube.pivot.x() - cube.inflate) / 16.0D);
         float x2 = (float)((cube.origin.x() + cube.size.x() - cube.pivot.x() + cube.inflate) / 16.0D);
         // Y is negated, so the lower bound comes from the cube top: origin y 0, size 8, pivot 0
         // and no inflate give y1 -0.5 and y2 0.
         float y1 = (float)(-(cube.origin.y() + cube.size.y() - cube.pivot.y() + cube.inflate) / 16.0D);
         float y2 = (float)(-(cube.origin.y() - cube.pivot.y() - cube.inflate) / 16.0D);
         float z1 = (float)((cube.origin.z() - cube.pivot.z() - cube.inflate) / 16.0D);
         float z2 = (float)((cube.origin.z() + cube.size.z() - cube.pivot.z() + cube.inflate) / 16.0D);
         // Quads and normals follow FACES order (west, east, down, up, north, south), so index i
         // matches the face looked up by FACES.get(i).
         float[][][] quads = new float[][][]{{{x1, y1, z2}, {x1, y2, z2}, {x1, y2, z1}, {x1, y1, z1}}, {{x2, y1, z1}, {x2, y2, z1}, {x2, y2, z2}, {x2, y1, z2}}, {{x1, y2, z1}, {x1, y2, z2}, {x2, y2, z2}, {x2, y2, z1}}, {{x1, y1, z2}, {x1, y1, z1}, {x2, y1, z1}, {x2, y1, z2}}, {{x1, y1, z1}, {x1, y2, z1}, {x2, y2, z1}, {x2, y1, z1}}, {{x2, y1, z2}, {x2, y2, z2}, {x1, y2, z2}, {x1, y1, z2}}};
         float[][] normals = new float[][]{{-1.0F, 0.0F, 0.0F}, {1.0F, 0.0F, 0.0F}, {0.0F, 1.0F, 0.0F}, {0.0F, -1.0F, 0.0F}, {0.0F, 0.0F, -1.0F}, {0.0F, 0.0F, 1.0F}};

         for(int i = 0; i < 6; ++i) {
            Face uv = (Face)cube.faces.get(FACES.get(i));
            if (uv != null) {
               float[] f = uv.uv;

               for(int v = 0; v < 4; ++v) {
                  float[] q = quads[i][v];
                  float[] n = normals[i];
                  // Vertices 0 and 1 take the first U edge and vertices 2 and 3 the second;
                  // vertices 0 and 3 take the first V edge and vertices 1 and 2 the second, which
                  // maps the rectangle onto the quad corners.
                  float tx = v < 2 ? f[0] : f[2];
                  float ty = v == 0 || v == 3 ? f[1] : f[3];
                  CosmeticMesh.vertex(pose.last(), consumer, q[0], q[1], q[2], tx, ty, n[0], n[1], n[2], light, overlay, color);
               }
            }
         }

         pose.popPose();
      }

      Iterator<Bone> children = bone.children.iterator();

      while(children.hasNext()) {
         Bone child = children.next();
         this.render(child, bone.pivot, pose, consumer, animation, time, light, overlay, color);
      }

      pose.popPose();
   }

   private static void move(PoseStack pose, double x, double y, double z) {
      // Converts pixels to blocks at 16 per block and negates Y.
      pose.translate(x / 16.0D, -y / 16.0D, z / 16.0D);
   }

   /**
    * Multiplies Z, then Y, then X into the pose, so vertices receive the X rotation first; the X
    * and Z degrees are negated and Y is not.
    */
   public static void rotate(PoseStack pose, Vec rotation) {
      pose.mulPose(Axis.ZP.rotationDegrees((float)(-rotation.z())));
      pose.mulPose(Axis.YP.rotationDegrees((float)rotation.y()));
      pose.mulPose(Axis.XP.rotationDegrees((float)(-rotation.x())));
   }

   public static record Bone(String name, Vec pivot, Vec rotation, List<Cube> cubes, List<Bone> children) {
   }

   /**
    * The face map holds only the faces that were defined; render skips the others.
    */
   public static record Cube(Vec origin, Vec size, Vec pivot, Vec rotation, double inflate, Map<String, Face> faces) {
   }

   /**
    * uv holds [u0, v0, u1, v1] as texture fractions.
    */
   public static record Face(float[] uv) {
   }
}
