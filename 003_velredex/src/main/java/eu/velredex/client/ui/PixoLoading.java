/*
 * Draws the startup loading overlay. It registers the wordmark texture, then on each frame moves a
 * progress bar toward the reported progress. Once loading finishes it fills the rest of the bar,
 * fades the backdrop, bar and logo while the screen behind fades in, and removes the overlay when
 * LoadingAnimation reports that it is done. The fields progress, completing and previous carry
 * over between frames, so one instance serves a single load.
 */
package eu.velredex.client.ui;

import eu.velredex.client.PixoClient;
import eu.velredex.client.config.ClientConfig;

import java.io.IOException;
import java.io.InputStream;

import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_1060;
import net.minecraft.class_10799;
import net.minecraft.class_156;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;

public final class PixoLoading {
    /**
     * Filled by register from wordmark.png; render draws it as the large logo.
     */
    private static final class_2960 LOGO=class_2960.method_60655("velredex","startup_wordmark");
    private float progress; private float completionProgress; private boolean completing; private long previous;
    /**
     * Must run before render. A missing resource or a read failure becomes an
     * IllegalStateException.
     */
    public static void register(class_1060 manager){MenuBackdrop.registerClassic(manager);try(InputStream input=PixoLoading.class.getResourceAsStream("/assets/velredex/textures/wordmark.png")){if(input==null)throw new IOException("Missing Velredex wordmark");manager.method_4616(LOGO,new class_1043(()->"Velredex startup wordmark",class_1011.method_4309(input)));}catch(IOException exception){throw new IllegalStateException("Could not load Velredex startup artwork",exception);}}
    /**
     * True while no config is loaded, so the startup animation plays by default.
     */
    public static boolean animated(){ClientConfig config=PixoClient.config();return config==null||(config.profile().animations&&config.profile().startupAnimation);}

    /**
     * elapsed stays -1 until loading finishes. Frame delta is 0 on the first frame and is capped
     * at 0.1 s, which keeps a stall from jumping the bar.
     */
    public void render(class_332 g,float reported,long finishedAt,float tick){class_310 mc=class_310.method_1551();long now=class_156.method_658();long elapsed=finishedAt<0?-1:now-finishedAt;boolean animate=animated();float reveal=LoadingAnimation.reveal(elapsed,animate);double delta=previous==0?0:Math.min(.1,(now-previous)/1000d);previous=now;
        if(mc.field_1687==null)g.method_25294(0,0,g.method_51421(),g.method_51443(),0xFF080610);
        // The first finished frame latches the current progress and plays the ready sound once,
        // then fills the rest linearly over 100 ms; from 0.6, 50 ms later gives 0.8. Before that,
        // the target never falls below the current progress, and the bar closes 1-exp(-12·delta)
        // of the gap each frame, about 17.5% at 16 ms.
        if(elapsed>=0){if(!completing){completing=true;completionProgress=progress;UiSounds.ready();}progress=animate?completionProgress+(1-completionProgress)*Math.min(1,elapsed/100f):1;}
        else{float target=Math.max(progress,Math.max(0,Math.min(1,reported)));progress=animate?progress+(target-progress)*(float)(1-Math.exp(-delta*12)):target;}
        if(reveal>0&&mc.field_1755!=null){float old=UiOpacity.push(g,reveal);mc.field_1755.method_47413(g,0,0,tick);UiOpacity.pop(g,old);}else mc.field_1705.method_72738();
        // The layout uses virtual units of screen size divided by the backdrop scale. The backdrop
        // fades with 1-reveal, and the bar fades three times as fast, so it is gone by a reveal of
        // one third.
        g.method_71048();float scale=MenuBackdrop.scale(g.method_51421(),g.method_51443());int width=(int)(g.method_51421()/scale),height=(int)(g.method_51443()/scale);g.method_51448().pushMatrix();g.method_51448().scale(scale,scale);float old=UiOpacity.push(g,1-reveal);MenuBackdrop.render(g,width,height,MenuBackdrop.time());UiOpacity.pop(g,old);old=UiOpacity.push(g,Math.max(0,1-reveal*3));
        // The classic bar shows floor(progress·20) segments of 10 px each, so 0.47 shows 9. The
        // other style fills round(180·progress) px with a gradient and a one-pixel top highlight.
        int x=width/2-91,y=height/2+42;if(UiTheme.classic()){PixelStyle.box(g,x-10,y,204,11,0xFF202024,0xFF101014);int count=Math.min(20,(int)(Math.max(0,progress)*20));for(int i=0;i<count;i++)g.method_25294(x-8+i*10,y+2,x+1+i*10,y+9,0xFF943BE8);}else{PixelStyle.box(g,x-2,y-2,186,12,0xFF100A19,PixelStyle.LINE);int filled=Math.round(180*progress);if(filled>0){g.method_25296(x+1,y+1,x+1+filled,y+7,PixelStyle.YELLOW,PixelStyle.GOLD);g.method_25294(x+1,y+1,x+1+filled,y+2,0xFFFBF8FF);}}UiOpacity.pop(g,old);
        // The matrix is popped before the overlay is cleared, so the pushes stay balanced on the
        // last frame.
        float logoOpacity=1-reveal;int logoY=height/2-50;int logoWidth=210;old=UiOpacity.push(g,logoOpacity);g.method_25302(class_10799.field_56883,LOGO,width/2-logoWidth/2,logoY,0,0,logoWidth,Branding.wordmarkHeight(logoWidth),283,75,283,75);UiOpacity.pop(g,old);g.method_51448().popMatrix();if(LoadingAnimation.finished(elapsed,animate))mc.method_18502(null);
    }
}
