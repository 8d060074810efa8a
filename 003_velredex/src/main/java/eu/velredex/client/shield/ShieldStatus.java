/*
 * Decides a tint for an item being rendered from its holder's cooldown, blocking and disabled
 * state, and carries that tint alongside the render state. argument() finds the holder, derives a
 * phase and colour from the options, and wraps the component state in an Argument record. push/pop
 * save and restore a single static tint around a submission so tint() can multiply colours by it.
 * disabled() records when a nearby holder's disable estimate ends. Both argument() and disabled()
 * clear that record whenever the client's level object changes.
 */
package eu.velredex.client.shield;

import eu.velredex.client.PixoClient;
import eu.velredex.client.config.Colors;

import java.util.Locale;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.class_11566;
import net.minecraft.class_1657;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_310;
import net.minecraft.class_811;
import net.minecraft.class_9323;
import net.minecraft.class_9331;

/** Tints held shields according to their ready, blocking or disabled phase. */
public final class ShieldStatus {
    /**
     * Weak keys let entries vanish once a holder is no longer referenced; each value is the game
     * time at which that holder's estimated disable ends.
     */
    private static final WeakHashMap<class_1657, Long> disabledUntil = new WeakHashMap<>();
    /**
     * level remembers which world the map was filled in; submissionTint starts at -1 and is what
     * pop restores to.
     */
    private static Object level; private static int submissionTint = -1;
    /**
     * Both lookups go straight to original, so the wrapper answers exactly as the wrapped state
     * while also carrying tint; unwrap() gets the original back.
     */
    public record Argument(class_9323 original, int tint) implements class_9323 { @Override public <T> T method_58694(class_9331<? extends T> component){ return original.method_58694(component);} @Override public Set<class_9331<?>> method_57831(){ return original.method_57831(); } }
    /**
     * push returns the old value so nested callers can restore it with pop in reverse order.
     */
    public static int push(int tint){int old=submissionTint; submissionTint=tint; return old;} public static void pop(int previous){submissionTint=previous;} public static int tint(int original){return ShieldStatusColors.multiply(original,submissionTint);} public static int currentTint(){return submissionTint;} public static class_9323 unwrap(class_9323 state){return state instanceof Argument argument?argument.original():state;}
    public static Object argument(Object state, class_11566 owner, class_811 context) {
        // The holder is owner when it is a class_1657. A null owner falls back to
        // client.field_1724 only for contexts where method_29998 is true or the context is
        // field_4317. Otherwise, or when own_only excludes others, the state is returned
        // untouched.
        if(state instanceof class_9323 components&&PixoClient.on("shield_status")){class_310 client=class_310.method_1551();class_1657 player = owner instanceof class_1657 p ? p : owner == null && (context.method_29998() || context == class_811.field_4317) ? client.field_1724 : null; if(player==null||PixoClient.bool("shield_status","own_only")&&player!=client.field_1724)return state;
            // The main hand is checked first, then the off hand; the level check runs before
            // progress reads disabledUntil so stale entries are never used.
            class_1799 stack=player.method_6047().method_31574(class_1802.field_8255)?player.method_6047():player.method_6079(); if(!stack.method_31574(class_1802.field_8255))return state; if(level!=client.field_1687){disabledUntil.clear();level=client.field_1687;}
            // Other players' cooldowns are not synced, so they are estimated from the recorded disable time
            float progress=player==client.field_1724?player.method_7357().method_7905(stack,0):Math.max(0,Math.min(1,(disabledUntil.getOrDefault(player,0L)-player.method_73183().method_75260())/100f));
            // For other holders progress is the remaining estimate over 100 ticks, clamped to
            // 0..1: end 1100 at time 1050 gives 0.5. A phase whose option is off gets tint -1.
            boolean blocking=player.method_6115()&&player.method_6030().method_31574(class_1802.field_8255);ShieldStatusColors.Phase phase=ShieldStatusColors.phase(progress,blocking,blocking&&player.method_6039());String key=phase.name().toLowerCase(Locale.ROOT);int tint=PixoClient.bool("shield_status",key)?Colors.parse(PixoClient.text("shield_status",key+"_color")):-1;
            // With fade on, a disabled tint is passed to blend together with the ready tint and
            // progress.
            if(phase==ShieldStatusColors.Phase.DISABLED&&PixoClient.bool("shield_status","disabled")&&PixoClient.bool("shield_status","fade")){int ready=PixoClient.bool("shield_status","ready")?Colors.parse(PixoClient.text("shield_status","ready_color")):-1;tint=ShieldStatusColors.blend(ready,tint,progress);}return new Argument(components,tint);}
        return state;}
    /**
     * Only holders of the item in either hand are candidates. A candidate is chosen when
     * method_5649 returns less than 4; strict less-than keeps the first one found on ties. The
     * winner's entry is set to now plus 100 ticks.
     */
    public static void disabled(double x,double y,double z){class_310 client=class_310.method_1551();if(!PixoClient.on("shield_status")||client.field_1687==null)return;if(level!=client.field_1687){disabledUntil.clear();level=client.field_1687;}class_1657 nearest=null;double distance=4;for(class_1657 player:client.field_1687.method_18456()){if(!player.method_6047().method_31574(class_1802.field_8255)&&!player.method_6079().method_31574(class_1802.field_8255))continue;double d=player.method_5649(x,y,z);if(d<distance){distance=d;nearest=player;}}if(nearest!=null)disabledUntil.put(nearest,client.field_1687.method_75260()+100L);}
    private ShieldStatus(){}
}
