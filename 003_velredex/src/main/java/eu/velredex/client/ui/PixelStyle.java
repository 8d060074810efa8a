/*
 * Static drawing helpers for the menus: a shared ARGB palette, text drawn through TextCache, boxes
 * drawn by PixelGeometry with extra edge shading in the classic theme, and the wordmark, logo and
 * icon textures. Every method draws straight into the graphics object it is given and keeps no
 * state apart from the palette fields.
 */
package eu.velredex.client.ui;

import eu.velredex.client.config.Colors;

import net.minecraft.class_10799;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;

public final class PixelStyle {
    /**
     * Colors are packed ARGB ints. They are not final, so any code can reassign them at runtime.
     */
    public static int BG=0xF50B0710,PANEL=0xF517101F,SURFACE=0xFF21152D,LINE=0xFF41304F,WHITE=0xFFFBF8FF,MUTED=0xFFB8AEC6,PURPLE=0xFFA911FD,GOLD=0xFFC38AFF,YELLOW=0xFFFBF8FF,GREEN=0xFF75D47B;

    /**
     * Any RuntimeException from Colors.parse falls back to WHITE, so a bad name never stops a
     * draw.
     */
    public static int color(String name){try{return Colors.parse(name);}catch(RuntimeException ignored){return WHITE;}}
    /**
     * In the classic theme, only boxes filled with exactly BG, PANEL or SURFACE and larger than 8
     * in both sides get a lighter band one pixel below the top and a darker band one pixel above
     * the bottom. The bands are inset 2 px from each side when rounded corners are on, otherwise
     * 1. For example, w=100 with an inset of 2 spans x+2 to x+98.
     */
    public static void box(class_332 g,int x,int y,int w,int h,int fill,int border){PixelGeometry.box(g,x,y,w,h,fill,border);if(UiTheme.classic()&&(fill==BG||fill==PANEL||fill==SURFACE)&&w>8&&h>8){int inset=MenuEffects.fancy("rounded_corners")?2:1;g.method_25294(x+inset,y+1,x+w-inset,y+2,UiTheme.color(MenuEffects.mix(fill,0xFFFFFFFF,.08f),MenuEffects.mix(fill,0xFFFFFFFF,.5f)));g.method_25294(x+inset,y+h-2,x+w-inset,y+h-1,UiTheme.color(MenuEffects.mix(fill,0xFF000000,.28f),MenuEffects.mix(fill,0xFF000000,.2f)));}}
    public static void text(class_332 g,String text,int x,int y,int color){TextCache.draw(g,class_310.method_1551().field_1772,text,x,y,color,textShadow(color));}
    /**
     * Always false, so text and center never draw a shadow, whatever the color.
     */
    public static boolean textShadow(int color){return false;}
    /**
     * The left edge uses integer halving. Text 41 px wide centered at x=100 starts at 80.
     */
    public static void center(class_332 g,String text,int x,int y,int color){class_327 f=class_310.method_1551().field_1772;TextCache.draw(g,f,text,x-TextCache.width(f,text)/2,y,color,textShadow(color));}
    private static final class_2960 WORDMARK=class_2960.method_60655("velredex","textures/wordmark.png");
    public static void wordmark(class_332 g,int x,int y,int width){g.method_25302(class_10799.field_56883,WORDMARK,x,y,0,0,width,Branding.wordmarkHeight(width),283,75,283,75);}
    private static final class_2960 TITLE_WORDMARK=class_2960.method_60655("velredex","textures/title_wordmark.png");
    /**
     * Height keeps the 283:53 ratio: width 100 gives round(18.73)=19. A translucent black copy
     * offset by (1,2) is drawn first, so it sits under the white copy as a drop shadow.
     */
    public static void titleWordmark(class_332 g,int x,int y,int width){int height=Math.round(width*53f/283f);g.method_25293(class_10799.field_56883,TITLE_WORDMARK,x+1,y+2,0,1,width,height,283,53,283,75,0x90000000);g.method_25293(class_10799.field_56883,TITLE_WORDMARK,x,y,0,1,width,height,283,53,283,75,0xFFFFFFFF);}
    /**
     * Centers a 72-px wordmark on centerX, clamped to between 3 and screen width minus 75. On a
     * 320-wide screen, centerX 310 gives 245.
     */
    public static void brand(class_332 g,int centerX,int y){wordmark(g,Math.max(3,Math.min(g.method_51421()-75,centerX-36)),y-6,72);}
    public static void logo(class_332 g,int x,int y,int scale){g.method_25302(class_10799.field_56883,class_2960.method_60655("velredex","textures/icon.png"),x,y,0,0,13*scale,13*scale,70,70,70,70);}
    public static void icon(class_332 g,String id,int x,int y,int scale,int color){PixelIcons.draw(g,id,x,y,scale,color);}
    /**
     * Shifts the 1x "edit" icon up and left by one pixel.
     */
    public static void pencil(class_332 g,int x,int y,int color){PixelIcons.draw(g,"edit",x-1,y-1,1,color);}
    private PixelStyle(){}
}
