/*
 * Draws an animated pixel-art sky each frame: a gradient tinted by a day factor taken from the
 * hour, diagonal light bands, night stars, a sun and a moon on opposite arcs, birds, drifting
 * clouds and two hill layers. Static fields keep the eased pointer used for parallax and the
 * cached wall-clock hour between frames.
 */
package eu.velredex.client.ui;

import com.mojang.blaze3d.platform.Window;

import eu.velredex.client.PixoClient;

import java.time.LocalTime;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;

public final class VioletSky {
    /**
     * Eased pointer in -1..1 per axis; render moves it 8% of the remaining way toward the mouse
     * each frame, so a value set by pointer is only a starting point.
     */
    private static float pointerX, pointerY;
    private static double hour; private static long clockAt;
    public static void pointer(double x, double y) { pointerX = (float)x; pointerY = (float)y; }
    private static int blend(int from, int to, float amount) {
        return MenuEffects.mix(from, to, amount);
    }
    public static void render(GuiGraphicsExtractor g, int w, int h, double time) {
        long now = System.nanoTime();
        UiTheme.sync();
        var compatibilityClient = Minecraft.getInstance();
        Window compatibilityWindow = compatibilityClient.getWindow();
        // Math.max(1, ...) avoids dividing by zero on a zero-size window.
        float targetX = (float) Math.clamp(compatibilityClient.mouseHandler.xpos() / Math.max(1, compatibilityWindow.getScreenWidth()) * 2.0 - 1.0, -1.0, 1.0);
        float targetY = (float) Math.clamp(compatibilityClient.mouseHandler.ypos() / Math.max(1, compatibilityWindow.getScreenHeight()) * 2.0 - 1.0, -1.0, 1.0);
        pointerX += (targetX - pointerX) * .08f; pointerY += (targetY - pointerY) * .08f;
        boolean motion = MenuEffects.animated() && PixoClient.config().profile().animatedBackground;
        // Scaling by 1.08 about the centre leaves 4% spare width on each side, more than the
        // largest parallax shift of 2.7% after scaling, so the edges stay covered.
        g.pose().pushMatrix(); g.pose().translate(w/2f, h/2f); g.pose().scale(1.08f, 1.08f);
        if (motion && PixoClient.bool("background", "parallax")) {
            g.pose().translate(-pointerX * w * .025f, -pointerY * h * .025f);
        }
        g.pose().translate(-w/2f, -h/2f);
        // Wall-clock hour is refreshed at most once per second
        if (now >= clockAt) { var now_=LocalTime.now(); hour=now_.getHour()+now_.getMinute()/60.0+now_.getSecond()/3600.0; clockAt=now+1_000_000_000L; }
        String mode = PixoClient.config()==null ? "Local time" : PixoClient.text("background", "sky_time");
        // Cycle starts at noon: with sky_speed 1 and time 30, (12 + 30*24/60) % 24 = 0; any mode
        // other than Day, Night and Cycle uses the cached local hour.
        double dynamicHour = mode.equals("Day") ? 12 : mode.equals("Night") ? 0 :
                mode.equals("Cycle") ? (12 + time * 24 / (Math.max(1, PixoClient.number("background", "sky_speed")) * 60)) % 24 : hour;
        // Sine brightness peaking at noon: hour 12 gives 1, hour 18 gives 0.18/1.18 ≈ 0.15, and
        // midnight clamps to 0.
        float day = (float) Math.clamp((Math.sin((dynamicHour - 6) * Math.PI / 12) + .18) / 1.18, 0, 1);
        g.fillGradient(0,0,w,h,blend(UiTheme.color(0xFF0F0927,0xFF51436C),UiTheme.color(0xFF4E2297,0xFFAE93E4),day),blend(UiTheme.color(0xFF2D165A,0xFF837298),UiTheme.color(0xFF864AC2,0xFFEBDBFB),day));
        for (int band=0; band<3; ++band) for (int y=0;y<h;y+=4) { int left=(int)(w*(-0.30+band*0.55)+y*0.70); g.fill(left,y,Math.min(w,left+w/5),Math.min(h,y+4),0x197F75D1); }
        if (day < .98f) for (int i=0;i<54;i++) {
            // Fixed scatter of 54 stars; y runs from 0 to 210 of 211 scaled by 0.83, which keeps
            // the stars in roughly the top 83% of the screen.
            int x=(i*73+29)%509*w/509, y=(i*47+13)%211*h*83/21100;
            int alpha=(int)((1-day)*(85+65*(.5+.5*Math.sin(time*.7+i*2))));
            g.fill(x,y,x+1,y+1,(alpha<<24)|0xEAD7FF);
        }
        // One art pixel is 1 below width 640 and 2 from 640; sun and moon are 15 art pixels
        // square.
        int px = Math.max(1, w / 320), size = 15 * px;
        for (int body=0; body<2; body++) {
            // The moon trails the sun by 12 hours; at hour 6 the sun sits at the left horizon
            // (0.02w, 0.88h), and at noon at the top (0.5w, 0.15h).
            double angle = (dynamicHour - 6 + body * 12) * Math.PI / 12;
            int cx = (int)(w * 0.50 - Math.cos(angle) * w * 0.48);
            int cy = (int)(h * 0.88 - Math.sin(angle) * h * 0.73 + Math.sin(time * .35 + body) * px * .4);
            if (cy > h + size) continue;
            // Glow squares are drawn outermost first, alpha rising from 3 at 15 art pixels of
            // padding to 11 at 3.
            for (int r=5; r>=1; r--) { int pad = r*px*3; g.fill(cx-pad,cy-pad,cx+size+pad,cy+size+pad,((3+(5-r)*2)<<24)|(body==0?0xFFE4A8:0xDED3FF)); }
            g.fill(cx,cy,cx+size,cy+size,body==0?0xFFEBCCE1:0xFFAC9ED3);
            g.fill(cx+px,cy+px,cx+size-px,cy+size-px,body==0?0xFFFFE8B8:0xFFE0D6F5);
            if (body==1) { g.fill(cx+3*px,cy+4*px,cx+7*px,cy+7*px,0xFFAFA1CA); g.fill(cx+9*px,cy+9*px,cx+12*px,cy+13*px,0xFFAFA1CA); }
        }
        if (PixoClient.bool("background", "birds")) for (int i=0;i<5;i++) {
            // The double modulo keeps leftward-moving birds non-negative, wrapping x into -15 ..
            // w+15.
            int x=(int)(((time*(i%2==0?-4:5)+i*w*.23)%(w+30)+w+30)%(w+30)-15);
            int y=(int)(h*(.16+i*.105)+Math.sin(time*.65+i)*5);
            // At night birds 0 and 3 become owls with pale, taller bodies and eyes; all birds flap
            // more slowly then.
            boolean owl = day < .20 && i % 3 == 0;
            int color = owl ? 0xFFA89AB8 : (day > .20 ? 0xFF77638F : 0xFF222135);
            double wing = Math.sin(time * (day>.20?5:3) + i * 2);
            g.fill(x-1,y,x+2,y+(owl?4:2),color);
            for (int j=1;j<=3;j++) { int flap=y+(int)(wing*j); g.fill(x-2*j,flap,x-2*j+2,flap+1,color); g.fill(x+2*j,flap,x+2*j+2,flap+1,color); }
            if (owl) { g.fill(x-1,y,x,y+1,0xFFEBDBA0); g.fill(x+1,y,x+2,y+1,0xFFEBDBA0); }
        }
        for (int i=0;i<5;i++) {
            int cw=(i%2==0?48:37)*px, ch=(i%2==0?15:12)*px;
            // Clouds wrap within -cw .. w, so each leaves fully before it reappears on the left.
            float x=(float)((i*0.241*(w+cw)+time*(.003+i*.0003)*w)%(w+cw)-cw); int y=h*(20+(i*17)%53)/100;
            g.pose().pushMatrix(); g.pose().translate(x,y);
            int top=blend(UiTheme.color(0xFF373149,0xFFDCD5E8),UiTheme.color(0xFF514862,0xFFFFFFFF),day);
            int bottom=blend(UiTheme.color(0xFF2D273E,0xFFB6ADC9),UiTheme.color(0xFF423A54,0xFFD5D0E8),day);
            g.fill(0,ch*2/5,cw,ch,top); g.fill(cw/5,0,cw*3/5,ch,top); g.fill(0,ch-2*px,cw,ch,bottom); g.pose().popMatrix();
        }
        for (int y=0;y<2;y++) for (int x=0;x<w;x+=4) { int top=(int)(h*(.94+y*.025)+x*.026); g.fill(x,top,Math.min(w,x+4),h,y==0?blend(0xFF482777,0xFF9553CE,day):blend(0xFF29154B,0xFF401F6A,day)); }
        g.pose().popMatrix();
    }

    private VioletSky() {}
}
