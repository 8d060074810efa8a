/*
 * Turns effect names into bit masks and encodes a mask and glyph index into an atlas-sprite font
 * id. `source` parses that id back into a glyph source that wraps the default font. Each wrapped
 * glyph, when created, computes time-based offsets, rotation, skew and scale, and adds extra
 * copies for glow, outline and chromatic layers. It returns an `Instance` that draws them all
 * under one local transform. Caches are bounded by clearing them once they pass a size limit.
 */
package eu.velredex.client.render;

import com.mojang.blaze3d.font.GlyphInfo;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.textures.GpuTextureView;
import com.mojang.blaze3d.vertex.VertexConsumer;

import eu.velredex.client.mixin.FontGlyphAccess;
import eu.velredex.client.ui.TextCache;

import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GlyphSource;
import net.minecraft.client.gui.font.TextRenderable;
import net.minecraft.client.gui.font.glyphs.BakedGlyph;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.network.chat.FontDescription;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.Identifier;
import net.minecraft.util.RandomSource;

import org.joml.Matrix4f;
import org.joml.Matrix4fc;

/** Builds Minecraft fonts, keyed by effect mask and glyph position, whose glyphs carry animated name effects. */
public final class NameEffectGlyph {
    private static final Identifier ATLAS = Identifier.fromNamespaceAndPath("velredex","name_effects");
    private static final Map<String, GlyphSource> SOURCES = new HashMap<>();
    private static final Map<String, Integer> BITS = new HashMap<>(), MASKS = new HashMap<>();
    private static final Map<Integer, FontDescription> FONTS = new HashMap<>();
    /**
     * Unit offsets left, right, up and down, used to spread the glow and outline copies.
     */
    private static final int[][] OFFSETS = {{-1,0},{1,0},{0,-1},{0,1}};
    /**
     * `GEOMETRY` is the union of every effect that needs a transform or extra layers; a mask
     * outside it draws the plain glyph.
     */
    private static final int GEOMETRY;
    static { for (int i = 1; i < NameStyle.EFFECTS.length; i++) BITS.put(NameStyle.EFFECTS[i], 1 << i);
        GEOMETRY = mask("Shaking+Waving+Iterating+Flipping+Skewing+Growing+Glowing+Outline+Chromatic"); }
    /**
     * Unknown names, and the empty string, contribute 0. For example, "Waving+Nope" yields only
     * the Waving bit. Bits start at index 1, so `EFFECTS[0]` never sets a bit.
     */
    public static int mask(String effects){ Integer cached = MASKS.get(effects); if(cached != null) return cached; int mask=0; for(String e:effects.split("\\+")) mask |= BITS.getOrDefault(e,0); if(MASKS.size()>128) MASKS.clear(); MASKS.put(effects,mask); return mask; }
    private static boolean has(int mask,String effect){ return (mask & BITS.getOrDefault(effect,0)) != 0; }
    /**
     * The slot is clamped to 0..63 and packed into the low six bits. For example, mask 6 with
     * index 70 gives slot 63, key 447 and sprite "6_63".
     */
    public static FontDescription font(int mask,int index){ int slot=Math.clamp(index,0,63), key=(mask<<6)|slot; FontDescription old=FONTS.get(key); if(old!=null) return old; if(FONTS.size()>512) FONTS.clear(); var value=new FontDescription.AtlasSprite(ATLAS, Identifier.fromNamespaceAndPath("velredex", Integer.toHexString(mask)+"_"+slot)); FONTS.put(key,value); return value; }
    /**
     * Accepts only this atlas and namespace, and only paths shaped like those from `font`. "6_63"
     * parses back to mask 6 and index 63; anything else returns null.
     */
    public static GlyphSource source(FontDescription.AtlasSprite font){ if(!font.atlasId().equals(ATLAS)||!font.spriteId().getNamespace().equals("velredex")) return null; String key=font.spriteId().getPath(); GlyphSource old=SOURCES.get(key); if(old!=null) return old; if(!key.matches("[0-9a-f]{1,5}_[0-9]{1,2}")) return null; if(SOURCES.size()>512) SOURCES.clear(); return SOURCES.computeIfAbsent(key, id -> { String[] parts=id.split("_"); int mask=Integer.parseInt(parts[0],16), index=Integer.parseInt(parts[1]);
        return new GlyphSource() { private GlyphSource selected; private long generation=-1; private final Map<BakedGlyph,BakedGlyph> glyphs=new IdentityHashMap<>();
            // The default font source is re-fetched, and wrapped glyphs dropped, whenever
            // `TextCache.generation` differs from the value last seen.
            private GlyphSource base(){ long next=TextCache.generation(); if(selected==null||generation!=next){ generation=next; selected=((FontGlyphAccess)Minecraft.getInstance().font).pixo$source(FontDescription.DEFAULT); glyphs.clear(); } return selected; }
            // Wrappers are cached by identity of the base glyph, so repeated characters reuse one
            // wrapper.
            @Override public BakedGlyph getGlyph(int cp){ BakedGlyph g=base().getGlyph(cp); BakedGlyph old=glyphs.get(g); if(old!=null) return old; if(glyphs.size()>128) glyphs.clear(); BakedGlyph wrapped=NameEffectGlyph.wrap(g,mask,index); glyphs.put(g,wrapped); return wrapped; }
            // Random glyphs come back wrapped but are not cached.
            @Override public BakedGlyph getRandomGlyph(RandomSource random,int width){ return NameEffectGlyph.wrap(base().getRandomGlyph(random,width),mask,index); } }; }); }
    /**
     * `info` is delegated, so advance and layout match the undecorated font.
     */
    private static BakedGlyph wrap(BakedGlyph base,int mask,int index){ return new BakedGlyph(){ @Override public GlyphInfo info(){ return base.info(); } @Override public TextRenderable.Styled createGlyph(float x,float y,int color,int shadow,Style style,float bold,float shadowOffset){
        // The time comes from wall-clock seconds, so effects animate regardless of tick rate.
        double seconds = System.nanoTime()/1_000_000_000.0;
        // Each glyph lags its predecessor by 0.5 rad, which makes waves travel along the text.
        double phase = seconds*3.0-index*0.5;
        // Fade scales alpha by 0.4..1.0. For example, alpha 255 at the sine low becomes 102; the
        // shadow is scaled the same way.
        if(NameEffectGlyph.has(mask,"Fade")) { float a=(float)(0.4+0.6*(0.5+0.5*Math.sin(seconds*2.0))); color=(color&0xFFFFFF)|(Math.round((color>>>24)*a)<<24); shadow=(shadow&0xFFFFFF)|(Math.round((shadow>>>24)*a)<<24); }
        // A null base glyph stays null; masks with no geometry effect skip the wrapper entirely.
        var main=base.createGlyph(x,y,color,shadow,style,bold,shadowOffset); if(main==null) return null; if((mask&GEOMETRY)==0) return main;
        float dx=0,dy=0,scaleX=1,scaleY=1,skew=0,rotate=0;
        if(NameEffectGlyph.has(mask,"Shaking")){dx+=(float)Math.sin(seconds*31+index*7)*0.5F; dy+=(float)Math.cos(seconds*37+index*11)*0.5F;}
        if(NameEffectGlyph.has(mask,"Waving")) dy+=(float)Math.sin(phase)*1.25F;
        // Raising to the 12th power keeps the lift near zero except close to the crest: fill 1
        // gives -0.6, fill 0.5 gives about -0.00024.
        if(NameEffectGlyph.has(mask,"Iterating")) { double fill=0.5+0.5*Math.sin(phase); dy-=(float)Math.pow(fill,12)*0.6F; }
        // Rotation swings between -π and π radians.
        if(NameEffectGlyph.has(mask,"Flipping")) rotate=(float)(Math.sin(seconds*2.0-index*0.35)*Math.PI);
        if(NameEffectGlyph.has(mask,"Skewing")) skew=(float)Math.sin(phase)*0.2F;
        if(NameEffectGlyph.has(mask,"Growing")) { float scale=1+(float)Math.sin(phase)*0.12F; scaleX*=scale; scaleY*=scale; }
        // The pivot sits at half the advance horizontally and 4 units below `y`.
        float centerX=x+base.info().getAdvance(style.isBold())/2F, centerY=y+4F;
        // Applied to a point: move the pivot to the origin, skew x by `skew` × y via `m10`, scale,
        // rotate, then move back to the pivot plus the shake and wave offset.
        Matrix4f transform=new Matrix4f().translation(centerX+dx,centerY+dy,0).rotateZ(rotate).scale(scaleX,scaleY,1).mul(new Matrix4f().m10(skew)).translate(-centerX,-centerY,0);
        // Room for the main glyph plus 4 glow, 4 outline and 2 chromatic layers. `base_alpha` is
        // the alpha after Fade.
        TextRenderable.Styled[] layers=new TextRenderable.Styled[1+(NameEffectGlyph.has(mask,"Glowing")?4:0)+(NameEffectGlyph.has(mask,"Outline")?4:0)+(NameEffectGlyph.has(mask,"Chromatic")?2:0)]; int n=0,base_alpha=color&0xFF000000;
        // Glow copies use 28% of the glyph's alpha, with no shadow.
        if(NameEffectGlyph.has(mask,"Glowing")) for(int[] o:OFFSETS) layers[n++]=base.createGlyph(x+o[0]*0.7F,y+o[1]*0.7F,(color&0xFFFFFF)|(Math.round((color>>>24)*0.28F)<<24),0,style,bold,0);
        if(NameEffectGlyph.has(mask,"Outline")) for(int[] o:OFFSETS) layers[n++]=base.createGlyph(x+o[0]*0.65F,y+o[1]*0.65F,base_alpha|0x181020,0,style,bold,0);
        // The chromatic layers are two copies offset ±0.7 horizontally.
        if(NameEffectGlyph.has(mask,"Chromatic")) { layers[n++]=base.createGlyph(x-0.7F,y,base_alpha|0xFA629B,0,style,bold,0); layers[n++]=base.createGlyph(x+0.7F,y,base_alpha|0x60EBFF,0,style,bold,0); }
        // The main glyph goes last, so it draws over every extra layer.
        layers[n]=main; return new Instance(main,layers,transform); } }; }
    /**
     * Bounds are padded by 3 on each side to cover offset layers and motion, while the active
     * range stays the glyph's own. `render` combines the caller's matrix with the local transform
     * and draws the layers in array order.
     */
    private record Instance(TextRenderable.Styled main,TextRenderable.Styled[] layers,Matrix4f local) implements TextRenderable.Styled{ @Override public Style style(){return main.style();} @Override public float left(){return main.left()-3;} @Override public float right(){return main.right()+3;} @Override public float top(){return main.top()-3;} @Override public float bottom(){return main.bottom()+3;} @Override public float activeLeft(){return main.activeLeft();} @Override public float activeRight(){return main.activeRight();} @Override public RenderType renderType(Font.DisplayMode mode){return main.renderType(mode);} @Override public RenderPipeline guiPipeline(){return main.guiPipeline();} @Override public GpuTextureView textureView(){return main.textureView();} @Override public void render(Matrix4fc matrix,VertexConsumer out,int light,boolean shadow){ Matrix4f full=new Matrix4f(matrix).mul(local); for(var layer:layers) layer.render(full,out,light,shadow); } }
    private NameEffectGlyph(){}
}
