/*
 * Builds and draws the inbox page: a list of up to seven message buttons on the left and a detail
 * panel for the selected notice, whose action buttons depend on the notice type. init() stores the
 * geometry and the rebuild callback that scroll() and render() rely on, so it must run first; it
 * runs again through rebuild whenever the selection, scroll or decline mode changes, and recreates
 * every widget. The selection is kept as a notice id, so it survives list refreshes and falls back
 * to the first row when that id disappears. Opening an unread notice sends one read request per
 * selection while connected.
 */
package eu.velredex.client.ui;

import eu.velredex.client.PixoClient;
import eu.velredex.client.config.ClientConfig;
import eu.velredex.client.cosmetics.CosmeticAssetManager;
import eu.velredex.client.emotes.EmotePreview;
import eu.velredex.client.network.AccountService;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.class_1144;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_4185;
import net.minecraft.class_5481;

public final class InboxView {
    /**
     * selected is the chosen notice id; acknowledged is the id already sent to readNotice, which
     * keeps repeated rebuilds from sending it again.
     */
    private String selected = "",acknowledged="";
    private int scroll,x,y,w,left;
    /**
     * True while the decline confirmation is shown; the two pending-gift buttons then become
     * "Return gift" and "Keep gift".
     */
    private boolean declining;
    private Runnable rebuild;
    private final PixelScrollbar scrollbar = new PixelScrollbar();
    private final EmotePreview emotePreview = new EmotePreview();

    /**
     * Linear search by id, returning null when the id is empty or no longer in the inbox.
     */
    private AccountService.Notice selection(){
        return AccountService.inbox().stream().filter(n->n.id().equals(selected)).findFirst().orElse(null);
    }

    public void init(int left,int top,int x,int w,Consumer<class_339> add,Runnable rebuild,Runnable back){
        this.x=x;this.y=top;this.w=w;this.left=left;this.rebuild=rebuild;
        List<AccountService.Notice> rows = AccountService.inbox();
        if(selection()==null){selected=rows.isEmpty()?"":rows.getFirst().id();declining=false;}
        AccountService.Notice current = selection();
        if(current!=null&&!current.read()&&!acknowledged.equals(current.id())&&AccountService.connected()){
            acknowledged=current.id();AccountService.readNotice(current.id());
        }
        // Keeps the first visible row valid; with 10 notices scroll is clamped to 0..3, and with
        // seven or fewer it is always 0.
        scroll=Math.clamp(scroll,0,Math.max(0,rows.size()-7));
        scrollbar.configure(left+97,top+54,199,rows.size(),7,scroll,value->{scroll=value;rebuild.run();});
        for(int i=scroll;i<Math.min(rows.size(),scroll+7);i++){
            AccountService.Notice notice=rows.get(i);
            // Rows are 29 units apart; choosing a row clears acknowledged so that the newly
            // selected notice can be marked read.
            MessageButton button=new MessageButton(left+10,top+54+(i-scroll)*29,84,26,notice,notice.id().equals(selected),()->{selected=notice.id();declining=false;acknowledged="";rebuild.run();});
            add.accept(button);
        }
        PixelIconButton delete=new PixelIconButton(left+10,top+270,26,22,current!=null&&current.pending()?"Accept or decline the gift before deleting":"Delete message",PixelIconButton.Icon.TRASH,()->{AccountService.inboxAction(selected,"delete");declining=false;});
        // Delete is disabled for pending gifts, while offline, or while another change is being
        // saved.
        delete.field_22763=current!=null&&!current.pending()&&AccountService.connected()&&!AccountService.mutationPending();
        add.accept(delete);
        add.accept(new PixelIconButton(left+42,top+270,26,22,"In-game inbox notifications",PixelIconButton.Icon.NOTIFICATIONS,()->{
            // Flips the profile's notification setting and saves it asynchronously;
            // InboxNotifications reads this flag.
            ClientConfig.Profile profile=PixoClient.config().profile();profile.inboxNotifications=!profile.inboxNotifications;PixoClient.saveAsync(null);
        }));
        add.accept(new PixelButton(left+10,top+308,84,20,"< Back",false,back));
        if(current!=null&&current.pending()){
            // Two buttons with a 10-unit gap share the panel; for example, w=300 gives (300-38)/2
            // = 131, capped at 130.
            int width=Math.min(130,(w-38)/2);
            // In decline mode the same button sends "reject" instead of "accept".
            PixelButton accept=new PixelButton(x+14,y+264,width,22,declining?"Return gift":"Accept",!declining,()->{AccountService.inboxAction(selected,declining?"reject":"accept");declining=false;});
            PixelButton choice=new PixelButton(x+24+width,y+264,width,22,declining?"Keep gift":"Decline",false,()->{declining=!declining;rebuild.run();});
            accept.field_22763=choice.field_22763=AccountService.connected()&&!AccountService.mutationPending();
            add.accept(accept);add.accept(choice);
        }else if(current!=null&&current.type().equals("friend_request")){
            add.accept(new PixelButton(x+14,y+264,145,22,"Open friend requests",false,()->class_310.method_1551().method_1507(PixelScreen.requests())));
        }else if(current!=null&&current.type().equals("world_invite")){
            PixelButton join = new PixelButton(x+14,y+264,145,22,"Join world",true,
                ()->AccountService.openWorldInvite(selected,class_310.method_1551().field_1755));
            // Joining needs a connection and hostingSupported().
            join.field_22763 = AccountService.connected() && AccountService.hostingSupported();
            add.accept(join);
        }
    }

    public void scroll(double amount){
        // Each call moves exactly one row whatever the size of amount; a positive amount moves
        // toward the top.
        if(amount==0)return;int next=Math.clamp(scroll+(amount>0?-1:1),0,Math.max(0,AccountService.inbox().size()-7));
        if(next!=scroll){scroll=next;rebuild.run();}
    }
    /**
     * Only the scrollbar is checked here; the message buttons are widgets given to the add
     * callback.
     */
    public boolean click(double mx,double my,int button){return scrollbar.click(mx,my,button);}
    public boolean drag(double my){return scrollbar.drag(my);}
    public void release(){scrollbar.release();}

    /**
     * Unknown types fall back to the label "Reward".
     */
    private static String kind(AccountService.Notice n){return switch(n.type()){case "gift","grant"->"Gift";case "rank"->"Rank";case "friend_request"->"Request";case "world_invite"->"World";case "gift_returned"->"Returned";default->"Reward";};}
    /**
     * A sender that does not parse as a UUID makes UUID.fromString throw, and the logo is drawn
     * instead, centred in the square: size 26 gives unit 2 and no offset, and size 16 gives unit 1
     * and a 1-unit offset.
     */
    private static void face(class_332 g,AccountService.Notice n,int x,int y,int size){
        try{FriendHeads.draw(g,UUID.fromString(n.sender()),n.senderName(),false,x,y,size);}
        catch(IllegalArgumentException nobody){int unit=Math.max(1,size/13);PixelStyle.logo(g,x+(size-13*unit)/2,y+(size-13*unit)/2,unit);}
    }

    public void render(class_332 g,int mx,int my){
        List<AccountService.Notice> rows = AccountService.inbox();AccountService.Notice n=selection();
        class_327 font=class_310.method_1551().field_1772;
        PixelStyle.box(g,x,y+48,w,250,PixelStyle.SURFACE,PixelStyle.LINE);
        if(n!=null){
            face(g,n,x+14,y+62,26);
            PixelStyle.text(g,kind(n)+" from "+(n.senderName().isBlank()?"Velredex":n.senderName()),x+51,y+65,PixelStyle.WHITE);
            // Pending gifts expire 15 days after creation; remaining days are rounded up.
            long days=Math.max(0,(n.created()+1_296_000L-System.currentTimeMillis()/1000L+86_399L)/86_400L);
            // A pending notice shows its countdown; otherwise the delivery value chooses the
            // label, and any other value reads "Received".
            String state=n.pending()?"Waiting · "+(days>0?"expires in "+days+" day"+(days==1?"":"s"):"expired; refreshing..."):
                n.delivery().equals("expired")?"Expired · returned to sender":
                n.delivery().equals("rejected")?"Declined · returned to sender":
                n.delivery().equals("accepted")?"Accepted":"Received";
            PixelStyle.text(g,state,x+51,y+80,n.pending()?PixelStyle.GOLD:PixelStyle.MUTED);
            g.method_25294(x+14,y+99,x+w-14,y+100,PixelStyle.LINE);
            // With an item preview, the text column moves right of the 96-wide box and narrows to
            // w-138.
            boolean preview=!n.item().isBlank();int tx=x+14, tw=w-28;
            if(preview){
                PixelStyle.box(g,x+14,y+112,96,118,PixelStyle.PANEL,PixelStyle.LINE);
                if(n.item().startsWith("emote:")) emotePreview.draw(g,n.item(),x+22,y+120,80,86);
                else LockerView.drawExtra(g,n.item(),x+22,y+120,80,86);
                // Bundles skip the asset check; any other item that is not READY shows a loading
                // label over its preview.
                if(!n.item().startsWith("bundle:")&&CosmeticAssetManager.state(n.item())!=CosmeticAssetManager.State.READY)
                    PixelStyle.center(g,"Loading...",x+62,y+159,PixelStyle.MUTED);
                PixelStyle.center(g,n.rank().isBlank()?"Cosmetic":"Rank",x+62,y+215,PixelStyle.MUTED);
                tx=x+124;tw=w-138;AccountService.Product product=AccountService.product(n.item());
                // A rank takes priority over an item, and "pixo+" is shown as "Pixo+"; an item
                // without product data shows its raw id.
                String item=!n.rank().isBlank()?(n.rank().equals("pixo+")?"Pixo+":n.rank()):(product==null?n.item():product.name());
                PixelStyle.text(g,TextCache.trim(font,item,tw),tx,y+115,PixelStyle.WHITE);
            }
            int line=y+(preview?139:115);String body=n.body();if(body.isBlank())body=n.pending()?"A little something for you. Accept to add it to your account.":"Enjoy your gift!";
            // Body lines are 12 units apart and stop once the next line would start below y+221,
            // so long text is cut off.
            for(class_5481 wrapped:font.method_1728(class_2561.method_43470(body),tw)){if(line>y+221)break;g.method_51430(font,wrapped,tx,line,PixelStyle.WHITE,false);line+=12;}
            if(n.pending())PixelStyle.text(g,declining?"Decline this gift? Paid gifts refund the sender.":"Accept to unlock. Decline to return the gift.",x+14,y+246,PixelStyle.MUTED);
        }else{
            PixelStyle.icon(g,"mail",x+w/2-8,y+115,2,0xFFFFFFFF);PixelStyle.center(g,"You're all caught up",x+w/2,y+155,PixelStyle.WHITE);PixelStyle.center(g,"Gifts, ranks and friend requests appear here.",x+w/2,y+175,PixelStyle.MUTED);
        }
        if(rows.size()>7)scrollbar.render(g,mx,my);
        PixelStyle.text(g,AccountService.unreadInbox()+" unread  /  "+rows.size()+" messages",x,y+311,PixelStyle.MUTED);
        String status=!AccountService.connected()?"Sign in to receive personal messages":AccountService.mutationPending()?"Saving...":AccountService.status();
        // Routine statuses ("Saved", "Connected" and blank) are hidden, so only other messages are
        // shown.
        if(!status.equals("Saved")&&!status.equals("Connected")&&!status.isBlank())PixelStyle.text(g,TextCache.trim(font,status,w),x,y+328,PixelStyle.MUTED);
    }

    /**
     * List row that draws the sender face, kind, date and an unread dot instead of the plain label
     * passed to super.
     */
    public static final class MessageButton extends class_4185{
        private final AccountService.Notice notice;private final boolean chosen;
        MessageButton(int x,int y,int w,int h,AccountService.Notice n,boolean chosen,Runnable action){super(x,y,w,h,class_2561.method_43470(kind(n)+" from "+n.senderName()),b->{action.run();UiSounds.click();},field_40754);this.notice=n;this.chosen=chosen;}
        @Override public void method_75752(class_332 g,int mx,int my,float delta){
            UiTheme.button(g,method_46426(),method_46427(),field_22758,field_22759,chosen,method_49606(),field_22763);face(g,notice,method_46426()+5,method_46427()+5,16);
            PixelStyle.text(g,kind(notice),method_46426()+27,method_46427()+5,PixelStyle.WHITE);
            // Shows the creation date as day and month in the system time zone; a created value of
            // 0 or less shows "Velredex" instead.
            String time=notice.created()>0?Instant.ofEpochSecond(notice.created()).atZone(ZoneId.systemDefault()).format(DateTimeFormatter.ofPattern("dd MMM",Locale.ENGLISH)):"Velredex";
            PixelStyle.text(g,time,method_46426()+27,method_46427()+15,chosen?PixelStyle.WHITE:PixelStyle.MUTED);
            // A small red square marks unread notices.
            if(!notice.read())g.method_25294(method_46426()+field_22758-6,method_46427()+4,method_46426()+field_22758-3,method_46427()+7,0xFFE7495C);
        }
        // The click sound is played by the press action instead.
        @Override public void method_25354(class_1144 manager){}
    }
}
