/*
 * Renders shield cosmetics from flat vertex arrays instead of model parts. setupAnim must run
 * first: it stores the frame and picks the vertices, and renderMesh draws nothing until both are
 * set. Contour designs take their per-frame mesh from HeadShieldMesh. Other designs get a round
 * shield built once per design: a 32-segment disc with a domed face, bevel, rim and back, plus a
 * grip. Each vertex is eight floats: position, u, v and normal. The u and v values are mapped
 * through the design for the current animation frame.
 */
package eu.velredex.client.cosmetics;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import eu.velredex.client.shield.ShieldStatusColors;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.model.Model;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.resources.Identifier;

public final class RoundShieldModel extends Model<RoundShieldModel.Frame> implements CosmeticMesh {
    public record Frame(ExtraCosmetics.Design design, int frame, boolean backing, int tint) {
        /**
         * The two-argument form asks CosmeticColors for the design's tint. The backing form passes
         * -1 unchanged.
         */
        public Frame(ExtraCosmetics.Design design, int frame) { this(design, frame, false, CosmeticColors.tint(design.key(), -1)); }
        public Frame(ExtraCosmetics.Design design, int frame, boolean backing) { this(design, frame, backing, -1); }
    }
    public static final Identifier METAL = Identifier.fromNamespaceAndPath("velredex", "textures/cosmetics/metal_sampler.png");
    /**
     * Access-ordered, so removeEldestEntry drops the least recently used design once more than 64
     * are cached.
     */
    private static final Map<ExtraCosmetics.Design, float[]> MESHES = new LinkedHashMap<>(16, .75f, true) { protected boolean removeEldestEntry(Map.Entry<ExtraCosmetics.Design, float[]> e) { return size() > 64; } };
    /**
     * vertices may be a cached array shared with other models, so it is only read here.
     */
    private Frame frame; private float[] vertices;
    public RoundShieldModel(){ super(new ModelPart(List.of(), Map.of()), RenderTypes::entitySolid); }

    @Override public void setupAnim(Frame value){
        frame = value;
        // Contour designs never enter MESHES; their mesh depends on the frame.
        vertices = ExtraCosmetics.contour(value.design()) ? HeadShieldMesh.get(value.design(), value.frame()) : MESHES.computeIfAbsent(value.design(), RoundShieldModel::build);
    }
    /**
     * Appends the same three grip boxes that build adds to an existing body array. Each box is 6
     * faces × 4 vertices × 8 floats, so the grip adds 3 × 192 = 576 floats.
     */
    static float[] withGrip(float[] body, ExtraCosmetics.Design d) {
        ArrayList<Float> grip = new ArrayList<>();
        float back = 0;
        // Two side blocks span y -0.2 to -0.13 and 0.13 to 0.2, from z 0 to 0.11. The third box is
        // a bar at z 0.10 to 0.14 that joins them.
        box(grip, d, -.055f, -.2f, back, .055f, -.13f, .11f);
        box(grip, d, -.055f, .13f, back, .055f, .2f, .11f);
        box(grip, d, -.055f, -.2f, .10f, .055f, .2f, .14f);
        float[] out = Arrays.copyOf(body, body.length + grip.size());
        for (int i = 0; i < grip.size(); i++) {
            out[body.length + i] = grip.get(i);
        }
        return out;
    }
    @Override public void renderMesh(PoseStack pose, VertexConsumer out, int light, int overlay, int color) {
        if (frame == null || vertices == null) return;
        // The stride is 8 floats, and every four consecutive vertices form one quad.
        for (int i = 0; i < vertices.length; i += 8) {
            float x = vertices[i], y = vertices[i + 1], z = vertices[i + 2];
            int tint = ShieldStatusColors.multiply(color, frame.tint());
            CosmeticMesh.vertex(pose.last(), out, x, y, z, frame.design().u(frame.frame(), 0, vertices[i + 3]), frame.design().v(frame.frame(), 0, vertices[i + 4]), vertices[i + 5], vertices[i + 6], vertices[i + 7], light, overlay, tint);
        }
    }

    private static float[] build(ExtraCosmetics.Design d) {
        // front is the negative depth, so the face lies toward -z and the back face sits at z=0.
        ArrayList<Float> v = new ArrayList<>(); float r = d.width() / 2f, back = 0, front = back - d.depth();
        // 32 steps of π/16 (11.25°) close the full circle.
        for (int s = 0; s < 32; s++) {
            double a = s * Math.PI / 16, b = (s + 1) * Math.PI / 16;
            float ax = (float) Math.cos(a), ay = (float) Math.sin(a), bx = (float) Math.cos(b), by = (float) Math.sin(b);
            // Front face, bevel, rim side and back face of one segment.
            ring(v, d, ax, ay, bx, by, 0, r * .86f, front - .025f, front, false);
            // The face domes 0.025 ahead of front at the centre. The bevel runs from front at
            // 0.86r to front+0.025 at the edge, and the rim side joins that edge to the back.
            ring(v, d, ax, ay, bx, by, r * .86f, r, front, front + .025f, false);
            ring(v, d, ax, ay, bx, by, r, r, front + .025f, back, false);
            // The back face is flat at z=back and is not flipped, so its normal points +z.
            ring(v, d, ax, ay, bx, by, 0, r, back, back, true);
        }
        box(v, d, -.055f, -.2f, back, .055f, -.13f, .11f);
        box(v, d, -.055f, .13f, back, .055f, .2f, .11f);
        box(v, d, -.055f, -.2f, .10f, .055f, .2f, .14f);
        float[] out = new float[v.size()]; for (int i = 0; i < out.length; i++) out[i] = v.get(i); return out;
    }

    private static void box(List<Float> out, ExtraCosmetics.Design d, float x,float y,float z,float X,float Y,float Z){
        // Corners 0–3 are the z face and 4–7 the Z face, each ordered counter-clockwise from
        // (x,y).
        float[][] p={{x,y,z},{X,y,z},{X,Y,z},{x,Y,z},{x,y,Z},{X,y,Z},{X,Y,Z},{x,Y,Z}};
        // The face orders make the cross product in quad point out of the box for all six faces,
        // provided x<X, y<Y and z<Z. handle=true pins u and v to one texel.
        for(int[] f:new int[][]{{3,2,1,0},{4,5,6,7},{0,1,5,4},{2,3,7,6},{1,2,6,5},{3,0,4,7}}) quad(out,d,new float[][]{p[f[0]],p[f[1]],p[f[2]],p[f[3]]},false,true);
    }
    private static void ring(List<Float> out, ExtraCosmetics.Design d, float ax,float ay,float bx,float by,float ri,float ro,float zi,float zo,boolean back){
        // Corners run inner-a, outer-a, outer-b, inner-b. That order gives a +z normal, so
        // flipping every ring except the back makes front-side rings face -z.
        quad(out,d,new float[][]{{ax*ri,ay*ri,zi},{ax*ro,ay*ro,zo},{bx*ro,by*ro,zo},{bx*ri,by*ri,zi}},!back,false);
    }
    private static void quad(List<Float> out, ExtraCosmetics.Design d, float[][] p, boolean flip, boolean handle) {
        float ux=p[1][0]-p[0][0],uy=p[1][1]-p[0][1],uz=p[1][2]-p[0][2],vx=p[2][0]-p[0][0],vy=p[2][1]-p[0][1],vz=p[2][2]-p[0][2];
        // The normal is the cross product of the edges from p[0] to p[1] and p[2]. A zero length
        // is set to 1 so collinear corners produce a zero normal instead of NaN.
        float nx=uy*vz-uz*vy,ny=uz*vx-ux*vz,nz=ux*vy-uy*vx,length=(float)Math.sqrt(nx*nx+ny*ny+nz*nz); if(length==0)length=1;
        float sign=flip?-1:1;
        for(int i=0;i<4;i++){
            // Shield faces use a planar projection: u=0.5+x/width, so x from -width/2 to width/2
            // maps to 0..1, and likewise for v with height. Handle faces all sample (0.12, 0.5).
            // Flipped quads emit corners in reverse order with negated normals.
            float[] q=p[flip?3-i:i];float u=handle?.12f:.5f+q[0]/d.width(),v=handle?.5f:.5f+q[1]/d.height();
            for(float f:new float[]{q[0],q[1],q[2],u,v,nx/length*sign,ny/length*sign,nz/length*sign}) out.add(f);
        }
    }
}
