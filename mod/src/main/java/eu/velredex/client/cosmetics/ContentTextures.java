/*
 * Turns cosmetic asset packages into GPU textures. texture() is polled from the caller's thread.
 * It finds or creates a per-hash Entry, uploads any frame the background decoder has left in it,
 * and queues a decode when the wanted frame is not on the GPU yet. Decoded icon frames can be kept
 * in a 32 MiB byte-bounded cache so looping animations skip decoding again. Uploaded textures
 * count against a 384 MiB budget. reserve() drops least recently used entries, evict() sweeps idle
 * ones at most once a second, and prune(), clear() and close() dispose entries when the catalogue
 * changes or the client stops.
 */
package eu.velredex.client.cosmetics;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;

import eu.velredex.client.performance.ByteCache;
import eu.velredex.client.performance.Performance;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;

/** Runtime bitmap textures decoded from cosmetic asset packages. */
public final class ContentTextures {
    /**
     * A single daemon thread does all decoding, so at most one PNG is decoded at a time and
     * pending work never keeps the JVM alive.
     */
    private static final ExecutorService WORK = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r,"Velredex texture decoder");
        t.setDaemon(true); return t;
    });
    /**
     * Keyed by asset hash plus an optional "/path". The map itself is unsynchronized; only the
     * Entry fields shared with the decoder thread are guarded by the Entry's monitor.
     */
    private static final Map<String,Entry> ENTRIES = new HashMap<>();
    private record FrameKey(String asset, int frame) {}
    /**
     * A frame costs width*height*4 bytes, so a 64x64 frame takes 16384 bytes of the 32 MiB. Frames
     * pushed out are closed through NativeImage::close.
     */
    private static final ByteCache<FrameKey,NativeImage> FRAMES = new ByteCache<FrameKey,NativeImage>(32L*1024L*1024L,
        image -> (long) image.getWidth()*image.getHeight()*4L, NativeImage::close);
    /**
     * closed makes texture() return null after close(); nextSweep is the nanoTime before which
     * evict() does nothing.
     */
    private static boolean closed; private static long nextSweep;

    /** Registers a cosmetic image once, then uploads only the current decoded frame. */
    public static Identifier texture(String id){ return texture(id,null,0,0); }

    /**
     * Returns null until a first image has been uploaded, so callers must cope with no texture for
     * the first frames. With a path, that record is loaded at the caller's expected size. Without
     * one, icons load frames/NNN.png and other assets load texture.png, sized from the descriptor.
     */
    public static Identifier texture(String id,String path,int width,int height){
        if(closed)return null;
        AssetDescriptor d=CosmeticAssetManager.descriptor(id); var pack=CosmeticAssetManager.ready(d);
        if(d==null||pack==null)return null;
        // For example, hash "ab12" with path "cape.png" gives key "ab12/cape.png" and identifier
        // velredex:content/ab12/cape.png; without a path the key is just the hash.
        String cacheKey=d.hash()+(path==null?"":"/"+path); Entry e=ENTRIES.computeIfAbsent(cacheKey,k->{
            Entry n=new Entry(); n.hash=d.hash(); n.id=Identifier.fromNamespaceAndPath("velredex",
                "content/"+cacheKey); return n; });
        // Last-use time that evict() and reserve() compare to choose which entries to drop.
        e.used=System.nanoTime();
        boolean icon=path==null&&d.type().equals("icon");
        // Only unpathed icon frames are retained, and only while the frame option is on; switching
        // it off empties the frame cache on the next call.
        boolean retainFrame=icon&&Performance.cosmeticFrames;
        if(!Performance.cosmeticFrames&&FRAMES.size()!=0)FRAMES.clear();
        // Icons pick their frame from the shared cosmetic clock; every other asset always uses
        // frame 0.
        int frame=icon?CosmeticAssetManager.frame(id,ExtraCosmetics.seconds()):0;
        synchronized(e){
            // Takes ownership of what the decoder left: pending must end up either accepted by
            // FRAMES or closed in the finally below.
            NativeImage pending=e.decoded; e.decoded=null; int pendingFrame=e.decodedFrame;
            // retained is true only when FRAMES accepted the image; otherwise it is still owned
            // here and gets closed.
            boolean retained=pending!=null&&retainFrame&&FRAMES.put(new FrameKey(cacheKey,pendingFrame),pending);
            NativeImage cached=retainFrame?FRAMES.get(new FrameKey(cacheKey,frame)):null;
            // A cached copy of the wanted frame beats the pending one. For example, wanting frame
            // 5 with frame 4 pending uploads cached frame 5 if present, otherwise frame 4, so the
            // display still advances.
            NativeImage image=cached!=null?cached:pending; int imageFrame=cached!=null?frame:pendingFrame;
            try{
                // uploaded starts at -1, so the first image always uploads and an already shown
                // frame is not written again.
                if(image!=null&&e.uploaded!=imageFrame){
                    // Makes room before allocating, using the same width*height*4 cost later
                    // stored in e.bytes.
                    if(e.texture==null)reserve(e,(long)image.getWidth()*image.getHeight()*4L);
                    if(e.texture==null){
                        DynamicTexture t=new DynamicTexture("Velredex "+d.id(),image.getWidth(),image.getHeight(),
                            false); boolean registered=false;
                        // If registration throws, the new texture is closed and e.texture stays
                        // null, so the next call tries again.
                        try{ Minecraft.getInstance().getTextureManager().register(e.id,t); registered=true; }
                        finally{ if(!registered)t.close(); }
                        // The texture is sized once by its first image; later frames are written
                        // into it, which relies on decode() forcing every frame to the same
                        // expected size.
                        e.texture=t; e.bytes=(long)image.getWidth()*image.getHeight()*4L;
                    }
                    // Writes the chosen image into the existing GPU texture and records its frame
                    // number in e.uploaded.
                    RenderSystem.getDevice().createCommandEncoder().writeToTexture(e.texture.getTexture(),
                        image); e.uploaded=imageFrame;
                }
            } finally{ if(pending!=null&&!retained)pending.close(); }
            // Queues at most one decode per entry at a time, only while the wanted frame differs
            // from the uploaded one and the failure backoff in e.retry has passed.
            if(!e.working&&frame!=e.uploaded&&System.currentTimeMillis()>=e.retry){
                e.working=true;
                WORK.execute(()->{ NativeImage decoded=null; try{
                    // Frame numbers are zero-padded to three digits, so frame 7 reads
                    // frames/007.png.
                    String resource=path!=null?path:icon?String.format(Locale.ROOT,
                        "frames/%03d.png",frame):"texture.png";
                    int expectedWidth=path!=null?width:d.integer(icon?"width":"textureWidth");
                    int expectedHeight=path!=null?height:d.integer(icon?"height":"textureHeight");
                    decoded=decode(pack.read(resource),expectedWidth,expectedHeight);
                    // If the entry was disposed during decoding, the image is left in decoded and
                    // closed by the finally block instead of being stored.
                    synchronized(e){ if(!e.disposed){ e.decoded=decoded; e.decodedFrame=frame;
                            decoded=null; } }
                }catch(Exception ignored){ synchronized(e){ e.retry=System.currentTimeMillis()+5000; } }
                finally{ if(decoded!=null)decoded.close(); synchronized(e){ e.working=false; } } });
            }
            return e.texture==null?null:e.id;
        }
    }

    /** Checks the PNG signature and the IHDR dimensions before decoding the image. */
    public static NativeImage decode(byte[] bytes,int width,int height)throws IOException{
        // 24 bytes hold the 8-byte value read by getLong plus the four 4-byte fields read by
        // getInt below.
        if(bytes.length<24)throw new IOException("PNG header");
        ByteBuffer b=ByteBuffer.wrap(bytes);
        // Reads big-endian fields in file order, so an image whose header gives the wrong width or
        // height is rejected before any pixel data is decoded.
        if(b.getLong()!=-8552249625308161526L||b.getInt()!=13||b.getInt()!=0x49484452
                ||b.getInt()!=width||b.getInt()!=height)throw new IOException("PNG dimensions");
        NativeImage im=NativeImage.read(new ByteArrayInputStream(bytes));
        // The decoded size is checked again, and the image is closed before throwing so a mismatch
        // leaks nothing.
        if(im.getWidth()==width&&im.getHeight()==height)return im;
        im.close(); throw new IOException("PNG dimensions");
    }

    private static void reserve(Entry wanted,long bytes){
        // Entries without an uploaded texture contribute 0 bytes to the total.
        long used=ENTRIES.values().stream().mapToLong(e->e.bytes).sum();
        if(used+bytes<=384L*1024L*1024L)return;
        // Sorted by oldest use. The requesting entry and any entry used within the last two
        // seconds are skipped, so the total can stay above 384 MiB when every texture is in recent
        // use.
        var old=new ArrayList<>(ENTRIES.entrySet()); old.sort(Comparator.comparingLong(e->e.getValue().used));
        for(var item:old){ Entry e=item.getValue(); if(e==wanted||System.nanoTime()-e.used<2_000_000_000L)continue;
            long freed=e.bytes; dispose(e); ENTRIES.remove(item.getKey()); used-=freed;
            if(used+bytes<=384L*1024L*1024L)return; }
    }

    public static void evict(){
        // Runs at most once per second of nanoTime, however often it is called.
        long now=System.nanoTime(); if(now<nextSweep)return; nextSweep=now+1_000_000_000L;
        boolean pressure=ENTRIES.values().stream().mapToLong(e->e.bytes).sum()>384L*1024L*1024L;
        // The idle limit is 60 s normally and 2 s while the total exceeds 384 MiB. An entry last
        // used 5 s ago is kept normally but disposed under pressure.
        ENTRIES.values().removeIf(e->{ if(now-e.used<(pressure?2_000_000_000L:60_000_000_000L))return false;
            dispose(e); return true; });
        if(!Performance.cosmeticFrames)FRAMES.clear();
    }
    /**
     * Setting disposed under the entry's lock makes a running decode drop its result; bytes
     * becomes 0 so the entry leaves the budget.
     */
    private static void dispose(Entry e){ synchronized(e){ e.disposed=true; e.bytes=0;
            if(e.decoded!=null)e.decoded.close(); e.decoded=null;
            if(e.texture!=null)Minecraft.getInstance().getTextureManager().release(e.id); } }
    /** Releases textures whose catalogue asset has disappeared. */
    public static void prune(){ HashSet<String> hashes=new HashSet<>();
        // Entries whose hash is no longer in any catalogue descriptor are disposed and removed.
        for(AssetDescriptor d:CosmeticAssetManager.descriptors())hashes.add(d.hash());
        ENTRIES.values().removeIf(e->{ if(hashes.contains(e.hash))return false; dispose(e); return true; }); }

    public static void clear(){
        ENTRIES.values().forEach(ContentTextures::dispose);
        ENTRIES.clear(); FRAMES.clear(); }
    public static void clearFrames(){ FRAMES.clear(); }
    /**
     * closed is set first so texture() stops creating entries; the decoder is interrupted before
     * all entries are disposed.
     */
    public static void close(){ closed=true; WORK.shutdownNow(); clear(); }

    /**
     * uploaded and decodedFrame are -1 when there is no frame. used is in nanoTime, retry in
     * wall-clock milliseconds, and bytes is the uploaded texture size.
     */
    private static final class Entry{
        String hash; DynamicTexture texture; Identifier id; NativeImage decoded;
        boolean working,disposed; int uploaded=-1,decodedFrame=-1; long used,retry,bytes;
    }

    private ContentTextures(){}
}
