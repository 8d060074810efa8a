/*
 * Draws the radial wheel for one target player and runs the chosen social action after its closing
 * fade. Rendering re-reads the available actions from AccountService every frame, tracks which
 * quadrant is under the cursor and animates hover and head tilt. finish freezes the selection and
 * starts the fade, and tick runs the action only once progress reaches 0 and the action is still
 * offered. The account UUID captured at construction makes the wheel invalid if the user switches
 * accounts while it is open.
 */
package eu.velredex.client.social;

import com.mojang.blaze3d.platform.Window;

import eu.velredex.client.PixoClient;
import eu.velredex.client.PixoKeys;
import eu.velredex.client.network.AccountService;
import eu.velredex.client.ui.FriendHeads;
import eu.velredex.client.ui.MenuEffects;
import eu.velredex.client.ui.PixelStyle;
import eu.velredex.client.ui.TextCache;
import eu.velredex.client.ui.Transition;
import eu.velredex.client.ui.UiOpacity;
import eu.velredex.client.ui.UiSounds;
import eu.velredex.client.ui.UiTheme;

import java.util.List;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;

import org.lwjgl.glfw.GLFW;

public final class SocialWheelScreen extends Screen {
    /**
     * hovered is a quadrant index, with -1 meaning none. closing is the nanoTime at which finish
     * ran, and headX and headY hold the smoothed head offset, each between -1 and 1. There is one
     * hover Transition per quadrant.
     */
    private final Player target; private final UUID account; private final String name; private int hovered=-1; private boolean finished; private final long entered=System.nanoTime(); private long closing; private SocialWheelActions.Action selected; private float headX,headY; private final Transition[] hover={new Transition(110),new Transition(110),new Transition(110),new Transition(110)};
    SocialWheelScreen(Player target){super(Component.literal("Social Wheel"));this.target=target;this.account=AccountService.state().uuid();this.name=target.getGameProfile().name();}
    /**
     * The cursor is warped to the window centre, so the pointer starts on the head rather than on
     * a quadrant.
     */
    @Override protected void init(){Window w=minecraft.getWindow();GLFW.glfwSetCursorPos(w.handle(),w.getScreenWidth()/2.0,w.getScreenHeight()/2.0);} @Override public boolean isPauseScreen(){return false;}
    boolean valid(){return SocialWheel.valid(target)&&Objects.equals(account,AccountService.state().uuid());}
    /**
     * The flags come from the target's friend entry: accepted, pending incoming, pending outgoing,
     * or absent. They are joined by the blocked state and the voice state, and passed to
     * SocialWheelActions.
     */
    private List<SocialWheelActions.Action> choices(){var st=AccountService.state();UUID id=target.getUUID();var fr=st.friends().stream().filter(f->f.uuid().equals(id)).findFirst().orElse(null);return SocialWheelActions.choices(AccountService.connected(),AccountService.mutationPending(),fr!=null&&fr.accepted(),fr!=null&&!fr.accepted()&&fr.incoming(),fr!=null&&!fr.accepted()&&!fr.incoming(),st.blocked().stream().anyMatch(f->f.uuid().equals(id)),PixoClient.bool("social_wheel","voice")&&PlayerVoice.available(),PlayerVoice.muted(id));}
    /**
     * When animation is off, progress jumps between 1 and 0. Otherwise opening eases over 180 ms
     * and closing eases back over 130 ms. For example, 65 ms after finish, the value is 1 -
     * ease(0.5).
     */
    private float progress(){long now=System.nanoTime();return !MenuEffects.animated()?finished?0:1:finished?1-Transition.ease(Math.clamp((now-closing)/130_000_000f,0,1)):Transition.ease(Math.clamp((now-entered)/180_000_000f,0,1));}
    /**
     * The mouse offset from the centre is divided by the same 0.88 + 0.12·p factor used to scale
     * the wheel, so hit testing matches the drawn size mid-animation. At p = 0.5 the factor is
     * 0.94, so 47 px right of centre tests as 50. Hover is frozen once finished.
     */
    @Override public void extractRenderState(GuiGraphicsExtractor g,int mx,int my,float partial){UiTheme.sync();float p=progress();if(!finished)hovered=SocialWheelActions.hit((width/2.0)+(mx-width/2.0)/(.88+.12*p),(height/2.0)+(my-height/2.0)/(.88+.12*p),width,height);List<SocialWheelActions.Action> actions=choices();double scale=SocialWheelActions.scale(width,height);scale*=.88+.12*p;g.pose().pushMatrix();g.pose().translate(width/2f,height/2f);g.pose().scale((float)scale,(float)scale);float old=UiOpacity.push(g,p);
        // Slot i is placed at top-left, top-right, bottom-right, then bottom-left, at ±43. Each
        // tile scales about its own centre by up to 3.5% and tints up to 90% toward purple. Text
        // turns white once hover passes 0.35. The head moves 22% of the way to the mouse every
        // rendered frame.
        float[] hoverAmount=new float[4];for(int i=0;i<4;i++)hoverAmount[i]=hover[i].update(i==hovered,System.nanoTime(),MenuEffects.animated());for(int i=0;i<actions.size();i++){var action=actions.get(i);int x=i==0||i==3?-43:43,y=i<2?-43:43;g.pose().pushMatrix();g.pose().translate(x,y);g.pose().scale(1+hoverAmount[i]*.035f,1+hoverAmount[i]*.035f);g.pose().translate(-x,-y);UiTheme.bevel(g,x-42,y-42,84,84,MenuEffects.mix(PixelStyle.SURFACE,0xFF7505ED,hoverAmount[i]*.9f),0xFFFFFFFF,0xFF777777,PixelStyle.LINE);PixelStyle.icon(g,action.icon(),x-8,y-18,2,0xFFFFFFFF);int ink=hoverAmount[i]>.35?0xFFFFFFFF:action.enabled()?PixelStyle.WHITE:PixelStyle.MUTED;PixelStyle.center(g,TextCache.trim(font,action.label(),84-8),x,y+7,ink);g.pose().popMatrix();}UiTheme.bevel(g,-23,-23,46,46,PixelStyle.PANEL,0xFFFFFFFF,0xFF777777,PixelStyle.LINE);float targetX=(float)Math.clamp((mx-width/2.0)/60,-1,1),targetY=(float)Math.clamp((my-height/2.0)/60,-1,1);headX+=(targetX-headX)*.22f;headY+=(targetY-headY)*.22f;g.pose().pushMatrix();g.pose().translate(headX*3,headY*3);g.pose().rotate(headX*.08f);g.pose().scale(1-Math.abs(headX)*.10f,1-Math.abs(headY)*.06f);FriendHeads.draw(g,target.getUUID(),name,false,-18,-18,36);g.pose().popMatrix();PixelStyle.box(g,-font.width(name)/2-6,-111,font.width(name)+12,16,PixelStyle.PANEL,PixelStyle.LINE);PixelStyle.center(g,name,0,-107,PixelStyle.WHITE);String status=!AccountService.connected()?"Velredex account offline":hovered>=0&&!actions.get(hovered).enabled()?"Unavailable":"Release "+PixoKeys.label("social_wheel")+" to select";PixelStyle.box(g,-font.width(status)/2-6,99,font.width(status)+12,16,PixelStyle.PANEL,PixelStyle.LINE);PixelStyle.center(g,status,0,103,PixelStyle.MUTED);UiOpacity.pop(g,old);g.pose().popMatrix();}
    /**
     * A repeated call can only cancel: it clears selected but never sets it. The hovered index is
     * resolved against the current choices, and a disabled or missing action yields no selection.
     */
    public void finish(boolean execute){if(finished){if(!execute)selected=null;return;}finished=true;closing=System.nanoTime();List<SocialWheelActions.Action> actions=choices();SocialWheelActions.Action chosen=hovered>=0?actions.get(hovered):null;selected=execute&&valid()&&minecraft.isWindowActive()&&chosen!=null&&chosen.enabled()?chosen:null;}
    /**
     * Nothing happens until the fade reaches 0. The action is then re-checked by operation name
     * against fresh choices, because friend or voice state may have changed during the fade. The
     * screen is closed before dispatching, and the click sound plays only for an allowed action.
     */
    @Override public void tick(){if(!finished||progress()>0)return;SocialWheelActions.Action action=selected;boolean allowed=valid()&&minecraft.isWindowActive()&&action!=null&&choices().stream().anyMatch(a->a.operation().equals(action.operation())&&a.enabled());minecraft.gui.setScreen(null);if(!allowed)return;switch(action.operation()){case "request"->AccountService.addFriend(name);case "accept","block","unblock"->AccountService.friend(target.getUUID(),action.operation());case "mute","unmute"->PlayerVoice.setMuted(target.getUUID(),name,action.operation().equals("mute"));case "copy"->minecraft.keyboardHandler.setClipboard(name);}UiSounds.click();}
    /**
     * Every key press is consumed, and Escape cancels. Releasing the binding, whether a key or a
     * mouse button, selects. A left click re-hits at the click position and selects, and a right
     * click cancels.
     */
    @Override public void onClose(){finish(false);} @Override public boolean keyPressed(KeyEvent e){if(e.key()==GLFW.GLFW_KEY_ESCAPE)finish(false);return true;} @Override public boolean keyReleased(KeyEvent e){if(PixoKeys.matches("social_wheel",e.key(),e.scancode()))finish(true);return true;} @Override public boolean mouseClicked(MouseButtonEvent event,boolean twice){hovered=SocialWheelActions.hit(event.x(),event.y(),width,height); if(event.button()==0)finish(true); else if(event.button()==1)finish(false); return true;} @Override public boolean mouseReleased(MouseButtonEvent event){if(PixoKeys.mouse("social_wheel",event.button()))finish(true);return true;}
}
