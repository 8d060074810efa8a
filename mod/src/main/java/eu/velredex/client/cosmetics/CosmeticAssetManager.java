/*
 * Keeps the cosmetic asset catalogue and a disk cache of asset packages. tick() sets the cache
 * directory and loads the saved catalogue on its first call, then refreshes from the network every
 * 60 seconds with backoff on failure. accept() validates each catalogue, swaps the descriptor map
 * and, on change, refreshes dependent catalogues on the client thread. request() and ready() get a
 * package per content hash: a verified .dat file is used directly, otherwise it is downloaded to a
 * .part file, hash-checked, opened once and moved into place. tick() must run before request(),
 * since cache is null until then.
 */
package eu.velredex.client.cosmetics;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import eu.velredex.client.PixoClient;
import eu.velredex.client.network.AccountService;
import eu.velredex.client.render.ClientBadge;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.Collection;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import net.minecraft.client.Minecraft;

public final class CosmeticAssetManager {
    public enum State{NOT_CACHED,DOWNLOADING,CACHED,LOADING,READY,FAILED}
    private static final class Network{
        /**
         * Redirects are not followed, so a redirected catalogue request ends with a non-200 status
         * and is treated as a failure.
         */
        static final HttpClient HTTP=HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(8))
            .followRedirects(HttpClient.Redirect.NEVER).build();
    }
    /**
     * Four threads download packages, two check cached files, one runs catalogue work and one
     * fires deadlines. All are daemon threads so they never block exit.
     */
    private static final ExecutorService IO=Executors.newFixedThreadPool(4,r->{ Thread t=new Thread(r,
        "Velredex asset cache");t.setDaemon(true);return t; });
    private static final ExecutorService CATALOG=Executors.newSingleThreadExecutor(r->{Thread t=new Thread(r,
        "Velredex catalogue");t.setDaemon(true);return t;});
    private static final ExecutorService CACHE=Executors.newFixedThreadPool(2,r->{Thread t=new Thread(r,
        "Velredex cached assets");t.setDaemon(true);return t;});
    private static final ScheduledExecutorService DEADLINES=Executors.newSingleThreadScheduledExecutor(r->{
        Thread t=new Thread(r,"Velredex download deadlines");t.setDaemon(true);return t;});
    /**
     * Seconds of first query per asset hash, used as frame zero for non-looping animations;
     * accept() drops hashes that leave the catalogue.
     */
    private static final ConcurrentHashMap<String,Double> animationStarts=new ConcurrentHashMap<>();
    /**
     * Replaced as a whole immutable map by accept(), so readers get a consistent snapshot without
     * locking.
     */
    private static volatile Map<String,AssetDescriptor> descriptors=Map.of();
    
    /**
     * Keyed by content hash, so assets sharing a hash share one download and one package.
     */
    private static final ConcurrentHashMap<String,Entry> entries=new ConcurrentHashMap<>();
    /**
     * catalogueFailures counts consecutive catalogue failures for backoff and is only changed on
     * the single catalogue thread.
     */
    private static int catalogueFailures; private static volatile Path cache;
    private static volatile boolean initialized, refreshing; private static volatile long nextRefresh;

    private static final class Entry{
        volatile State state=State.NOT_CACHED;
        volatile CosmeticPackage pack; volatile long retry;
        /**
         * future is shared by every caller waiting for the same hash; failures counts consecutive
         * load failures for retry backoff.
         */
        volatile CompletableFuture<CosmeticPackage> future; int failures;
    }

    public static AssetDescriptor descriptor(String id){ return descriptors.get(id); }
    public static Collection<AssetDescriptor> descriptors(){ return descriptors.values(); }

    public static void tick(){
        ContentTextures.evict();
        // On the first tick only, the saved catalogue is applied without being written back; a
        // missing file, a file of 2,000,000 bytes or more, or invalid JSON is ignored.
        if(!initialized){
            initialized=true; cache=Minecraft.getInstance().gameDirectory.toPath().resolve(
                "velredex/cache/cosmetics");
            CATALOG.execute(()->{ try{ Files.createDirectories(cache); Path saved=cache.resolve("catalog.json");
                if(Files.isRegularFile(saved)&&Files.size(saved)<2_000_000)accept(JsonParser.parseString(
                    Files.readString(saved)).getAsJsonObject(),false); }catch(Exception ignored){} });
        }
        // refreshing stops overlapping fetches. nextRefresh is moved 60 s ahead before fetching,
        // so a success waits a minute while a failure replaces it with a shorter backoff.
        if(!refreshing&&System.currentTimeMillis()>=nextRefresh){ refreshing=true;
            nextRefresh=System.currentTimeMillis()+60_000;
            // The base address can be overridden by the velredex.cosmetics.url system property.
            CATALOG.execute(()->{ try{ HttpRequest req=HttpRequest.newBuilder(URI.create(System.getProperty("velredex.cosmetics.url",
                    "https://api.cosmetics.example") + "/v1/assets?features=custom-aura")).timeout(Duration
                    .ofSeconds(15)).build();
                HttpResponse<InputStream> response=Network.HTTP.send(req,HttpResponse.BodyHandlers
                    .ofInputStream());
                try(InputStream stream=response.body()){
                    // Closing the stream aborts a body read that exceeds the deadline.
                    ScheduledFuture<?> deadline=DEADLINES.schedule(()->{try{
                        stream.close();}catch(IOException ignored){}},15,TimeUnit.SECONDS);
                    try{
                        if(response.statusCode()!=200)throw new IOException("Asset catalogue unavailable");
                        // Reads one byte past the limit, so an oversized body is detected instead
                        // of silently truncated.
                        byte[] data=stream.readNBytes(2_000_001);
                        if(data.length>2_000_000)throw new IOException("Catalogue limit");
                        accept(JsonParser.parseString(new String(data,StandardCharsets.UTF_8))
                            .getAsJsonObject(),true);
                        // Only a fully accepted catalogue resets the failure streak.
                        catalogueFailures=0;
                    }finally{ deadline.cancel(false); }
                }
            }catch(Exception ignored){ nextRefresh=System.currentTimeMillis()+
                 Math.min(30_000,5_000L<<Math.min(3,catalogueFailures++)); }
 finally{ refreshing=false; } });
        }
    }

    /**
     * Synchronized so concurrent callers apply catalogues one at a time. Any exception leaves the
     * previous descriptors in place, because the map is only swapped after every entry is checked.
     */
    public static synchronized void accept(JsonObject json,boolean persist)throws IOException{
        // A missing array or more than 2048 assets rejects the whole catalogue.
        JsonArray array=json.getAsJsonArray("assets"); if(array==null||array.size()>2048)throw new IOException(
            "Asset catalogue count");
        var next=new LinkedHashMap<String,AssetDescriptor>(); var codes=new HashSet<String>();
        for(JsonElement item:array){ JsonObject j=item.getAsJsonObject();
            // Disabled entries and icons that IconCatalog does not allow are skipped rather than
            // rejected.
            if(j.has("enabled")&&!j.get("enabled").getAsBoolean())continue;
            AssetDescriptor d=AssetDescriptor.parse(j);
            if(d.type().equals("icon")&&!IconCatalog.allowed(d.id()))continue;
            // A repeated id, or a repeated type and code pair such as two cape entries both giving
            // "cape:3", rejects the catalogue.
            if(next.put(d.id(),d)!=null)throw new IOException("Duplicate asset");
            if(d.renderer().has("code")&&!codes.add(d.type()+":"+d.integer("code")))
                throw new IOException("Duplicate code"); }
        // Counts as changed only when the id set differs or an asset's hash or name differs; other
        // field changes update descriptors without notifying dependents.
        boolean changed=!next.keySet().equals(descriptors.keySet())||next.values().stream()
            .anyMatch(d->descriptor(d.id())==null||!descriptor(d.id()).hash().equals(d.hash())
            ||!descriptor(d.id()).name().equals(d.name()));
        descriptors=Map.copyOf(next);
        // Dependent catalogues and caches are refreshed on the client thread through
        // Minecraft.execute.
        if(changed)Minecraft.getInstance().execute(()->{CapeCatalog.refresh();IconCatalog.refresh();
            ExtraCosmetics.refresh();AnimatedCapes.prune();ContentTextures.prune();
            ClientBadge.clear();
            AccountService.refresh();});
        var active=new HashSet<String>();for(AssetDescriptor d:next.values())active.add(d.hash());
        // Drops cache entries for hashes no longer listed, but keeps those with an unfinished
        // future so their waiters still get an answer.
        entries.entrySet().removeIf(e->!active.contains(e.getKey())&&(e.getValue().future==null
            ||e.getValue().future.isDone()));animationStarts.keySet().retainAll(active);
        // Written to a temporary file and then moved, so catalog.json is replaced whole and never
        // left half written.
        if(persist&&cache!=null){ Files.createDirectories(cache); Path temp=cache.resolve("catalog.json.tmp");
            Files.writeString(temp,json.toString()); move(temp,cache.resolve("catalog.json")); }
    }

    /**
     * Reports NOT_CACHED for unknown ids and for hashes never requested.
     */
    public static State state(String id){ AssetDescriptor d=descriptor(id); if(d==null)return State.NOT_CACHED;
        Entry e=entries.get(d.hash()); return e==null?State.NOT_CACHED:e.state; }

    public static CompletableFuture<CosmeticPackage> request(String id){
        return request(descriptor(id));
    }

    public static CompletableFuture<CosmeticPackage> request(AssetDescriptor d){
        if(d==null||cache==null)return CompletableFuture.failedFuture(
            new IOException("Unknown asset"));
        Entry e=entries.computeIfAbsent(d.hash(),k->new Entry());
        // Under the entry lock, concurrent callers get the loaded package, the in-flight future or
        // a failed future during backoff; only one caller creates a new future.
        synchronized(e){ if(e.pack!=null)return CompletableFuture.completedFuture(e.pack);
            if(e.future!=null&&!e.future.isDone())return e.future;
            if(System.currentTimeMillis()<e.retry)return CompletableFuture
                .failedFuture(new IOException("Asset retry deferred")); e.future=new CompletableFuture<>();
            CACHE.execute(()->{ try{ Files.createDirectories(cache); Path target=cache.resolve(d.hash()+".dat");
                // A cached file is used only if its size and SHA-256 match the descriptor;
                // otherwise it is deleted and downloaded again.
                if(Files.exists(target)&&verified(target,d)){ complete(e,target,d); return; }
                Files.deleteIfExists(target); e.state=State.DOWNLOADING; IO.execute(()->{ try{
                    Path part=cache.resolve(d.hash()+".part");
                    AssetTransfer.download(Network.HTTP,d.url(),part,d.size(),DEADLINES);
                    if(!verified(part,d)){Files.deleteIfExists(part);throw new IOException("Asset hash mismatch");}
                    // The package is opened and its first record read before the move, so a
                    // package that cannot be opened or read, or has no records, fails instead of
                    // reaching the cache.
                    CosmeticPackage checked=new CosmeticPackage(part,d); checked.read(
                        checked.names().iterator().next());
                    move(part,target); complete(e,target,d); }catch(Exception error){failed(e,d,error);} });
            }catch(Exception error){failed(e,d,error);} });
            return e.future; }
    }

    private static void complete(Entry e,Path target,AssetDescriptor d)throws IOException{
        // If opening the package throws, the callers' catch blocks route the error to failed(); on
        // success the failure streak resets.
        e.state=State.LOADING; e.pack=new CosmeticPackage(target,d); e.failures=0; e.state=State.READY;
        e.future.complete(e.pack); }

    private static void failed(Entry e,AssetDescriptor d,Exception error){
        // Retry delay is 1 s doubled per consecutive failure and capped at 30 s: 1, 2, 4, 8, 16,
        // 30 s. Only the first failure of a streak is logged.
        e.state=State.FAILED; e.retry=System.currentTimeMillis()+Math.min(30_000,1_000L<<
            Math.min(5,e.failures++)); e.future.completeExceptionally(error);
        if(e.failures==1)PixoClient.LOG.warn("Cosmetic {} download delayed; retrying automatically: {}",
                d.id(),error.toString()); }

    public static CosmeticPackage ready(String id){ return ready(descriptor(id)); }

    public static CosmeticPackage ready(AssetDescriptor d){
        // Returns the package or null. A new request starts only when no load is running and the
        // retry delay has passed, so polling every frame stays cheap.
        if(d==null)return null; Entry e=entries.get(d.hash()); if(e!=null){ var pack=e.pack; if(pack!=null)
            return pack; if(e.future!=null&&!e.future.isDone()
                ||System.currentTimeMillis()<e.retry)return null; }
        request(d); return null;
    }

    public static byte[] read(String id,String record)throws IOException{ CosmeticPackage p=ready(id);
        if(p==null)throw new IOException("Asset not ready"); return p.read(record); }

    /**
     * The size is compared before hashing, so a file of the wrong length is rejected without being
     * read.
     */
    public static boolean verified(Path file,AssetDescriptor d)throws Exception{
        if(Files.size(file)!=d.size())return false;
        MessageDigest hash=MessageDigest.getInstance("SHA-256");
        try(InputStream in=Files.newInputStream(file)){byte[]b=new byte[65536];int n;
            while((n=in.read(b))!=-1)hash.update(b,0,n);}
        // HexFormat.of() gives lowercase hex, so descriptor hashes must be lowercase to match.
        return HexFormat.of().formatHex(hash.digest()).equals(d.hash());
    }

    /**
     * Falls back to a plain replacing move where the file system cannot move atomically.
     */
    private static void move(Path from,Path to)throws IOException{try{
        Files.move(from,to,StandardCopyOption.REPLACE_EXISTING,
                StandardCopyOption.ATOMIC_MOVE);}
catch(AtomicMoveNotSupportedException e){ Files.move(from,to,
        StandardCopyOption.REPLACE_EXISTING); }
}

    /** Makes the next tick start a catalogue refresh unless one is already running. */
    public static void refresh(){ nextRefresh=0; }

    /** Looping animations follow the shared clock; others count from their first query. */
    public static int frame(String id,double seconds){ AssetDescriptor d=descriptor(id); if(d==null)return 0;
        // A non-looping animation first queried at 100.0 s and asked again at 102.5 s is shown at
        // 2.5 s; a looping one uses the clock value directly.
        return d.frame(d.renderer().get("loop").getAsBoolean()?seconds:seconds-animationStarts
            .computeIfAbsent(d.hash(),k->seconds)); }

    /**
     * Interrupts every worker pool, then closes the texture side.
     */
    public static void close(){ DEADLINES.shutdownNow(); IO.shutdownNow(); CACHE.shutdownNow();
        CATALOG.shutdownNow(); ContentTextures.close(); }
    private CosmeticAssetManager(){}
}
