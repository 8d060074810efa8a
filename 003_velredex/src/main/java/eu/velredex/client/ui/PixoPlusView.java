/*
 * A settings panel for name effects and the subtitle, shown only when NameEffects.entitled is
 * true. init adds the widgets for the current tab through the add callback, and rebuild re-runs it
 * whenever labels or selection must change. draw paints the live previews. The lambdas all share
 * the profile's NameStyle and change it directly, and every change normalizes and saves
 * asynchronously.
 */
package eu.velredex.client.ui;

import eu.velredex.client.PixoClient;
import eu.velredex.client.render.NameEffects;
import eu.velredex.client.render.NameStyle;
import eu.velredex.client.render.SubtitleText;

import java.util.function.Consumer;

import net.minecraft.class_1144;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_342;
import net.minecraft.class_4185;

public final class PixoPlusView {
    /**
     * subtitles picks the tab and survives rebuilds. limitUntil is the time in milliseconds until
     * which the effect-limit warning shows.
     */
    private int x,y,w; private boolean subtitles; private long limitUntil;
    /**
     * The geometry is stored for draw. Without the entitlement no widgets are added.
     */
    public void init(int x,int y,int w,Consumer<class_339> add,Runnable rebuild){this.x=x;this.y=y;this.w=w;if(!NameEffects.entitled())return;NameStyle s=PixoClient.config().profile().nameStyle;s.normalize();
        // Each tab button is selected when its tab is current. Switching sets the flag and
        // rebuilds.
        add.accept(new PixelButton(x,y+48,w/2-3,22,"Name effects",!subtitles,()->{subtitles=false;rebuild.run();}));add.accept(new PixelButton(x+w/2+3,y+48,w/2-3,22,"Subtitle",subtitles,()->{subtitles=true;rebuild.run();}));
        // Effects form a four-column grid with rows 24 apart from y+127; index 5 is column 1, row
        // 1. "None" shows as chosen when no effect is set. When toggle refuses, nothing is saved
        // and the warning shows for 2.5 s.
        if(!subtitles){for(int i=0;i<NameStyle.EFFECTS.length;i++){String effect=NameStyle.EFFECTS[i];add.accept(new EffectButton(x+(i%4)*(w/4),y+127+(i/4)*24,w/4-5,21,effect,effect.equals("None")?s.effects.isEmpty():s.effects.contains(effect),()->{if(s.toggle(effect)){save();rebuild.run();}else limitUntil=System.currentTimeMillis()+2500;}));}
            // These toggles only flip and save, with no rebuild, because PixelToggle reads its
            // state on every frame.
            add.accept(new PixelToggle(x,y+253,w/2-8,24,"Nametag",()->s.nametag,()->{s.nametag=!s.nametag;save();}));add.accept(new PixelToggle(x+w/2,y+253,w/2-8,24,"Tab list",()->s.tab,()->{s.tab=!s.tab;save();}));
            add.accept(new PixelToggle(x,y+280,w/2-8,24,"Chat",()->s.chat,()->{s.chat=!s.chat;save();}));add.accept(new PixelToggle(x+w/2,y+280,w/2-8,24,"Scoreboard",()->s.scoreboard,()->{s.scoreboard=!s.scoreboard;save();}));}
        else{class_342 field=new class_342(class_310.method_1551().field_1772,x+4,y+135,w-8,20,class_2561.method_43470("Subtitle text"));field.method_1880(120);field.method_1852(s.subtitle);field.method_1863(text->{s.subtitle=text;save();});add.accept(field);
            add.accept(new PixelToggle(x,y+164,w/2-8,24,"Show your subtitle",()->s.showSelf,()->{s.showSelf=!s.showSelf;save();}));add.accept(new PixelToggle(x+w/2,y+164,w/2-8,24,"Show others",()->s.showOthers,()->{s.showOthers=!s.showOthers;save();}));
            // Size steps by 5% up to 100%, then wraps to 40%: .95, then 1.0, then .40. A rebuild
            // is needed because the percentage is fixed into the label.
            add.accept(new PixelToggle(x,y+192,w/2-8,24,"Background",()->s.background,()->{s.background=!s.background;save();}));add.accept(new PixelButton(x+w/2,y+194,w/2-8,22,"Size: "+Math.round(s.scale*100)+"%",false,()->{s.scale=s.scale>=.99?.40:Math.min(1.0,s.scale+.05);save();rebuild.run();}));
            // The rebuild recreates the text field, so it shows the cleared text.
            add.accept(new PixelButton(x,y+226,110,22,"Clear subtitle",false,()->{s.subtitle="";save();rebuild.run();}));}
    }
    /**
     * Without the entitlement only a notice is drawn. The subtitle is scaled about its center
     * point at y+87, and its background spans the text width plus 3 px on each side.
     */
    public void draw(class_332 g){if(!NameEffects.entitled()){PixelStyle.center(g,"Pixo+ is required",x+w/2,y+130,PixelStyle.MUTED);return;}NameStyle s=PixoClient.config().profile().nameStyle;class_310 mc=class_310.method_1551();PixelStyle.box(g,x,y+80,w,43,PixelStyle.PANEL,PixelStyle.LINE);if(!s.subtitle.isBlank()){g.method_51448().pushMatrix();g.method_51448().translate(x+w/2f,y+87);g.method_51448().scale((float)s.scale,(float)s.scale);class_2561 subtitle=SubtitleText.parse(s.subtitle);int sw=mc.field_1772.method_27525(subtitle);if(s.background)g.method_25294(-sw/2-3,-2,sw/2+3,11,0x80000000);g.method_27534(mc.field_1772,subtitle,0,0,0xFFE2CCFF);g.method_51448().popMatrix();}
        // The name preview applies the combined style to the player's own name. The footer shows
        // the format hint on the subtitle tab, or else the limit warning until limitUntil passes,
        // and after that the count of selected effects.
        g.method_27534(mc.field_1772,NameEffects.preview(mc.method_1548().method_1676(),s.combined()),x+w/2,y+104,PixelStyle.WHITE);PixelStyle.text(g,subtitles?"Colors: &0-9, &a-f / Bold: &l / Reset: &r":System.currentTimeMillis()<limitUntil?"Maximum 3 effects. Deselect one to add another.":s.effects.size()+" / 3 effects selected",x,y+(subtitles?268:314),PixelStyle.MUTED);}
    private static void save(){PixoClient.config().profile().nameStyle.normalize();PixoClient.saveAsync(null);}

    /**
     * The label is drawn in its own effect as a preview. chosen is fixed when the button is built,
     * so only a rebuild changes it.
     */
    public static final class EffectButton extends class_4185{
        private final String effect; private final boolean chosen;
        EffectButton(int x,int y,int w,int h,String effect,boolean chosen,Runnable action){super(x,y,w,h,class_2561.method_43470(effect),button->{action.run();UiSounds.click();},field_40754);this.effect=effect;this.chosen=chosen;}
        @Override public void method_75752(class_332 g,int mx,int my,float delta){UiTheme.button(g,method_46426(),method_46427(),field_22758,field_22759,chosen,method_49606(),field_22763);g.method_27534(class_310.method_1551().field_1772,NameEffects.preview(effect,effect),method_46426()+field_22758/2,method_46427()+(field_22759-8)/2-1,PixelStyle.WHITE);}
        /**
         * Left empty; the click handler plays UiSounds.click instead.
         */
        public void method_25354(class_1144 manager){}
    }
}
