/*
 * A switch button whose label sits on the left and an animated track sits on the right. It reads
 * its on/off state from a supplier on every frame instead of storing it. A click runs the action
 * and then plays a toggle sound for the state that results.
 */
package eu.velredex.client.ui;

import eu.velredex.client.hud.AnimatedValue;

import java.util.function.BooleanSupplier;

import net.minecraft.class_1144;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_4185;

public final class PixelToggle extends class_4185 {
    private final BooleanSupplier state;
    private BooleanSupplier available;
    private AnimatedValue animation=new AnimatedValue();
    /**
     * The sound reads state after the action has run, so it reflects the new value.
     */
    public PixelToggle(int x,int y,int w,int h,String label,BooleanSupplier state,Runnable action){super(x,y,w,h,class_2561.method_43470(label),button->{action.run();UiSounds.toggle(state.getAsBoolean());},field_40754);this.state=state;}
    /**
     * Applies availability at once, and render re-evaluates it on every frame.
     */
    public PixelToggle enabledWhen(BooleanSupplier available){this.available=available;field_22763=available.getAsBoolean();return this;}

    public PixelToggle usingAnimation(AnimatedValue animation){this.animation=animation;return this;}

    /**
     * Left empty so the default click sound is not played; UiSounds.toggle replaces it.
     */
    @Override public void method_25354(class_1144 manager){}
    @Override public void method_75752(class_332 g,int mx,int my,float delta){
        // The knob position t eases toward 1 when the state is on and toward 0 when it is off.
        if(available!=null)field_22763=available.getAsBoolean();float t=(float)animation.update(state.getAsBoolean()?1:0,System.nanoTime(),MenuEffects.animated());int x=method_46426(),y=method_46427();
        // Trims the label to width minus 39 so that it never overlaps the 24-px switch at the
        // right edge.
        if(!method_25369().getString().isEmpty())PixelStyle.text(g,TextCache.trim(class_310.method_1551().field_1772,method_25369().getString(),Math.max(0,field_22758-39)),x+5,y+(field_22759-8)/2,PixelStyle.WHITE);
        // The switch shows hover only when the pointer is inside its 24x10 area, plus one pixel
        // above and below.
        UiTheme.toggle(g,x+field_22758-27,y+(field_22759-10)/2,24,10,t,method_49606()&&mx>=x+field_22758-27&&mx<x+field_22758-3&&my>=y+(field_22759-10)/2-1&&my<y+(field_22759-10)/2+11);
    }
}
