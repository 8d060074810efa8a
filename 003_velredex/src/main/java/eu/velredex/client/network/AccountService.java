/*
 * Keeps the signed-in player's account, catalog, friends, inbox, daily reward and other players'
 * looks in volatile static fields, and refreshes them over an HTTP JSON API. UI code reads these
 * fields and watches revision() to see when something changed. tick() drives the cycle: it resets
 * everything when the signed-in identity changes, renews the bearer token through a challenge and
 * verify handshake, pushes local loadout edits, then runs /v1/sync and applies the saved look
 * through mc.execute. Every request runs on the single IO worker, so requests never overlap.
 * Mutating calls raise actionPending or busy so tick() and other actions back off until they
 * finish. Errors go through failed(), which sets status and schedules the next poll with backoff.
 */
package eu.velredex.client.network;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import eu.velredex.client.PixoClient;
import eu.velredex.client.config.ClientConfig;
import eu.velredex.client.config.ProfileTransfer;
import eu.velredex.client.emotes.Emotes;
import eu.velredex.client.hosting.JoinWorldScreen;
import eu.velredex.client.hosting.WorldAddress;
import eu.velredex.client.render.NameEffects;
import eu.velredex.client.render.NameStyle;
import eu.velredex.client.ui.FriendNotifications;
import eu.velredex.client.ui.InboxNotifications;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import net.minecraft.class_310;
import net.minecraft.class_320;
import net.minecraft.class_437;

/** Client for the Velredex account API. */
public final class AccountService {
	/**
	 * Each request URL is this origin followed by a path that begins with "/v1/".
	 */
	private static final String ORIGIN = "https://api.accounts.example";
	/**
	 * The holder class is initialized on first use of Network.HTTP. Redirects are never followed,
	 * so a 3xx answer reaches call() as a non-200 status. If that body parses as a JSON object,
	 * call() throws ApiException; otherwise it throws the generic "service unavailable"
	 * IOException. Connecting times out after 6 seconds, and call() adds a 10 second limit to each
	 * request.
	 */
	private static final class Network { static final HttpClient HTTP = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(6)).followRedirects(HttpClient.Redirect.NEVER).build(); }
	/**
	 * tick() passes the current player list and a uuid extractor to this object each tick. The
	 * list of ids it returns is sent to CosmeticLive and with each /v1/sync request.
	 */
	private static final PlayerSubscriptions subscriptions = new PlayerSubscriptions();
	/**
	 * There is a single worker, so tasks queued here run one after another in submission order.
	 * The thread is a daemon, so it does not keep the JVM running.
	 */
	private static final ExecutorService IO = Executors.newSingleThreadExecutor(r -> { Thread t = new Thread(r, "Velredex account API"); t.setDaemon(true); return t; });

	/**
	 * start and end are epoch seconds checked by Product.inWindow, and end 0 means the offer has
	 * no end. remaining is -1 when the server sends no count.
	 */
	public record Offer(String collection, long start, long end, int maximum, int sold, int remaining, boolean available, String reason) {}
	/**
	 * The compact constructor always passes the name through CosmeticLabels.name(id, name), so the
	 * stored name is whatever that returns.
	 */
	public record Product(String id, String name, String kind, String parent, int price, boolean shop, boolean adminOnly, List<String> members, int basePrice, int discountPercent, Offer offer) {
		public Product {
			name = eu.velredex.client.cosmetics.CosmeticLabels.name(id, name);
		}
		/**
		 * The default offer has start 0 and end 0 and is available. Its window therefore never
		 * closes, and purchasable() then depends only on shop and adminOnly.
		 */
		public Product(String id, String name, String kind, String parent, int price, boolean shop, boolean adminOnly, List<String> members, int basePrice, int discountPercent) {
			this(id,name,kind,parent,price,shop,adminOnly,members,basePrice,discountPercent,new Offer(eu.velredex.client.cosmetics.CosmeticLabels.collection(id),0,0,0,0,-1,true,""));
		}
		/**
		 * Without discount data, basePrice equals price and discountPercent is 0.
		 */
		public Product(String id, String name, String kind, String parent, int price, boolean shop, boolean adminOnly, List<String> members) {
			this(id,name,kind,parent,price,shop,adminOnly,members,price,0);
		}
		public Product(String id, String name, String kind, String parent, int price, boolean shop, boolean adminOnly) {
			this(id,name,kind,parent,price,shop,adminOnly,List.of());
		}
		/**
		 * The current time in seconds must be at or after start and before end. Example: start
		 * 100, end 200 gives true at 150 and false at 200. With end 0, any time at or after start
		 * passes.
		 */
		public boolean inWindow() { long at = System.currentTimeMillis()/1000L; return offer.start() <= at && (offer.end() == 0L || offer.end() > at); }
		public boolean purchasable() { return shop && !adminOnly && offer.available() && inWindow(); }
	}
	/**
	 * Blocked entries reuse this record with accepted, incoming and online set to false, lastSeen
	 * 0 and server "".
	 */
	public record Friend(UUID uuid, String name, boolean accepted, boolean incoming, boolean online, long lastSeen, String server) {}
	/**
	 * The shorter constructors fill the missing slots with "", an empty chroma set and an empty
	 * auraColors map.
	 */
	public record Look(String icon, String cape, int capeFlags, String rank, String wing, String shield, String aura, Set<String> chroma, Map<String,String> auraColors) {
		public Look(String icon, String cape, int capeFlags, String rank, String wing, String shield, String aura, Set<String> chroma) { this(icon,cape,capeFlags,rank,wing,shield,aura,chroma,Map.of()); }
		public Look(String icon, String cape, int capeFlags, String rank, String wing, String shield) { this(icon,cape,capeFlags,rank,wing,shield,"",Set.of()); }
		public Look(String icon, String cape, int capeFlags, String rank) { this(icon,cape,capeFlags,rank,"",""); }
	}
	/**
	 * Returns an empty set when "chroma" is missing or not an array, and skips entries that are
	 * not primitives. Duplicates collapse, and the result is immutable.
	 */
	private static Set<String> chroma(JsonObject object) {
		HashSet<String> result = new HashSet<>();
		if (object.has("chroma") && object.get("chroma").isJsonArray()) for (JsonElement value : object.getAsJsonArray("chroma")) if (value.isJsonPrimitive()) result.add(value.getAsString());
		return Set.copyOf(result);
	}
	/**
	 * Reads "auraColors" only when it is a JSON object and keeps only primitive values as strings.
	 * Anything else yields an empty immutable map.
	 */
	private static Map<String,String> auraColors(JsonObject object) {
		Map<String,String> result = new HashMap<>();
		if (object.has("auraColors") && object.get("auraColors").isJsonObject()) object.getAsJsonObject("auraColors").entrySet().forEach(e -> { if (e.getValue().isJsonPrimitive()) result.put(e.getKey(), e.getValue().getAsString()); });
		return Map.copyOf(result);
	}
	public record Receipt(long time, int delta, int balance, String reason) {}
	/**
	 * Each update builds a whole new State instead of changing fields. A null uuid means no
	 * account data has loaded, and connected() and owns() both depend on that.
	 */
	public record State(UUID uuid, int coins, String rank, Set<String> owned, List<Product> catalog, List<Friend> friends, List<Friend> blocked, List<Receipt> receipts, boolean showOnline, boolean showServer) {
		/**
		 * The empty state still owns "icon:velredex", has rank "normal" and shows online status
		 * but not the server.
		 */
		static State empty() { return new State(null,0,"normal",Set.of("icon:velredex"),List.of(),List.of(),List.of(),List.of(),true,false); }
	}
	public record Daily(int streak, int amount, long nextClaim, String cape) {
		/**
		 * nextClaim is in seconds and serverMillis() in milliseconds, and adding 999 rounds the
		 * wait up. Example: nextClaim 1000 with serverMillis 999,500 gives (500+999)/1000 = 1
		 * second; at 1,000,000 it gives 999/1000 = 0. Later times give negatives, which Math.max
		 * clamps to 0.
		 */
		public long remainingSeconds() { return Math.max(0L, (nextClaim*1000L - serverMillis() + 999L) / 1000L); }
	}
	/**
	 * List.copyOf makes both item lists immutable. It throws on a null list or a null element.
	 */
	public record DailyReward(long id, int coins, int streak, boolean cape, boolean newCape, List<String> items, List<String> newItems, int pixoPlusDays, long pixoPlusUntil, int bonusCoins) {
		public DailyReward {
			items = List.copyOf(items);
			newItems = List.copyOf(newItems);
		}
		/**
		 * The shorter form turns the cape flags into item lists: a claimed cape becomes
		 * ["cape:px_v2"], and newCape does the same for newItems.
		 */
		public DailyReward(long id, int coins, int streak, boolean cape, boolean newCape) {
			this(id,coins,streak,cape,newCape,cape?List.of("cape:px_v2"):List.of(),newCape?List.of("cape:px_v2"):List.of(),0,0,0);
		}
		public boolean special() { return !items.isEmpty() || pixoPlusDays > 0 || bonusCoins > 0; }
		/**
		 * With no items, the reward is shown as the "icon:velredex_plus" icon.
		 */
		public String primary() { return items.isEmpty() ? "icon:velredex_plus" : items.getFirst(); }
		/**
		 * Name lookup order: no items gives "Pixo+ · N days"; a catalog product gives its name;
		 * otherwise the cape or icon catalog entry for the id after its five-character prefix. Any
		 * other id goes to CosmeticLabels with the text after the first colon, so "wing:foo"
		 * outside the catalog uses CosmeticLabels.name("wing:foo", "foo").
		 */
		public String title() { Product p = product(primary()); return items.isEmpty() ? "Pixo+ · " + pixoPlusDays + " days" : p == null ? primary().startsWith("cape:") ? eu.velredex.client.cosmetics.CapeCatalog.get(primary().substring(5)).name() : primary().startsWith("icon:") ? eu.velredex.client.cosmetics.IconCatalog.get(primary().substring(5)).name() : eu.velredex.client.cosmetics.CosmeticLabels.name(primary(), primary().substring(primary().indexOf(':')+1)) : p.name(); }
	}
	/**
	 * Returns the fallback only when the key is absent. A present key must hold an array of string
	 * values, otherwise Gson throws and claimDaily reports the error through failed().
	 */
	private static List<String> rewardItems(JsonObject r, String key, List<String> fallback) {
		if (!r.has(key)) return fallback;
		ArrayList<String> out = new ArrayList<>();
		for (JsonElement item : r.getAsJsonArray(key)) out.add(item.getAsString());
		return List.copyOf(out);
	}
	private static volatile Daily daily;
	private static volatile DailyReward dailyReward;
	public static Daily daily() { return daily; }
	/**
	 * Reads and clears the reward, so a later call returns null until another claim succeeds.
	 */
	public static DailyReward takeDailyReward() { DailyReward r = dailyReward; dailyReward = null; return r; }
	/**
	 * These two anchors form a server clock. Until a response carries serverTime, they start from
	 * local time.
	 */
	private static volatile long serverAnchor = System.currentTimeMillis(), nanoAnchor = System.nanoTime();
	/**
	 * Adds the nanoTime elapsed since the anchor, so changes to the local wall clock do not move
	 * it. Example: anchor 5,000 ms and 2,500,000,000 ns elapsed give 7,500 ms.
	 */
	private static long serverMillis() { return serverAnchor + (System.nanoTime() - nanoAnchor) / 1_000_000L; }
	/**
	 * serverTime is read as milliseconds, and nanoAnchor is reset at the same moment so
	 * serverMillis() starts counting from it.
	 */
	private static void dailyClock(JsonObject response) {
		if (response.has("serverTime")) {
			serverAnchor = response.get("serverTime").getAsLong();
			nanoAnchor = System.nanoTime();
		}
	}
	/**
	 * The request id stays set until a claim succeeds or the server answers with an API error. A
	 * claim after a transport failure therefore sends the same id again.
	 */
	private static String dailyRequest = "";
	/**
	 * Returns true once the claim is queued, not when it succeeds. It returns false when offline,
	 * during another mutation, before daily data has arrived, or while the countdown is above
	 * zero.
	 */
	public static boolean claimDaily() {
		if (!connected() || mutationPending() || daily == null || daily.remainingSeconds() > 0L) return false;
		if (dailyRequest.isEmpty()) dailyRequest = UUID.randomUUID().toString();
		String request = dailyRequest;
		// The account is captured so a response that arrives after an account switch can be
		// discarded.
		UUID account = identity;
		actionPending = true;
		status = "Collecting daily reward...";
		IO.execute(() -> {
			try {
				JsonObject response;
				try { response = call("/v1/daily/claim", json("requestId",request)); }
				catch (IOException error) {
					// ApiException is an IOException subclass. Errors the server answered are
					// rethrown without retrying, and only transport errors get the single retry.
					if (error instanceof ApiException) throw error;
					// Retry once after a transport error, reusing the same request id.
					response = call("/v1/daily/claim", json("requestId",request));
				}
				// After an account switch the response is dropped. The finally block still clears
				// actionPending.
				if (!Objects.equals(account, identity)) return;
				accept(response); dailyClock(response);
				JsonObject r = response.getAsJsonObject("reward");
				// id, coins, streak, cape and newCape are required, and a missing one throws.
				// items defaults to the cape list when cape is true, and the Pixo+ and bonus
				// fields default to 0.
				dailyReward = new DailyReward(r.get("id").getAsLong(),r.get("coins").getAsInt(),r.get("streak").getAsInt(),r.get("cape").getAsBoolean(),r.get("newCape").getAsBoolean(),rewardItems(r,"items",r.get("cape").getAsBoolean()?List.of("cape:px_v2"):List.of()),rewardItems(r,"newItems",List.of()),r.has("pixoPlusDays")?r.get("pixoPlusDays").getAsInt():0,r.has("pixoPlusUntil")?r.get("pixoPlusUntil").getAsLong():0,r.has("bonusCoins")?r.get("bonusCoins").getAsInt():0);
				dailyRequest = ""; status = "Daily reward collected";
				// Forcing nextPoll to 0 makes the next tick sync at once. In the catch below, an
				// ApiException clears the request id and forces that sync too, while other errors
				// keep the id for a retry.
				nextPoll = 0;
			} catch (Exception error) { if (error instanceof ApiException) { dailyRequest=""; nextPoll=0; } failed(error); }
			finally { actionPending = false; revision++; }
		});
		return true;
	}
	/**
	 * delivery comes from the server's "state" field. The eight-argument form assumes sender
	 * "Velredex", delivery "delivered" and an empty rank.
	 */
	public record Notice(String id, String type, String title, String body, String sender, String item, long created, boolean read, String senderName, String delivery, String rank) {
		public Notice(String id, String type, String title, String body, String sender, String item, long created, boolean read) { this(id,type,title,body,sender,item,created,read,"Velredex","delivered",""); }
		public boolean pending() { return delivery.equals("pending"); }
		public Notice asRead() { return new Notice(id,type,title,body,sender,item,created,true,senderName,delivery,rank); }
	}
	/**
	 * Holds "account:id" keys for reads in flight. add() returns false for a key already present,
	 * so a second read of the same notice is ignored until finally removes the key.
	 */
	private static final Set<String> reading = ConcurrentHashMap.newKeySet();
	/**
	 * For each account, the notice ids already announced. The set is loaded once from the alerts
	 * file on first use.
	 */
	private static final Map<UUID,Set<String>> announced = new ConcurrentHashMap<>();
	private static volatile List<Notice> inbox = List.of();
	/**
	 * Capability flags come from server responses. tick() clears them on an account switch, and
	 * call() clears them on HTTP 401.
	 */
	private static volatile boolean gifting, inboxSupported, hostingSupported;
	/**
	 * Read marks kept on disk for accounts whose server has no inbox support.
	 */
	private static final Map<UUID,Set<String>> localRead = new ConcurrentHashMap<>();
	public static List<Notice> inbox() { return inbox; }
	public static int unreadInbox() { return (int) inbox.stream().filter(n -> !n.read()).count(); }
	public static boolean giftSupported() { return gifting; }
	public static boolean hostingSupported() { return hostingSupported; }
	private static void worldCall(String path, JsonObject data, boolean visible, Consumer<JsonObject> done) { worldCall(path,data,visible,done,null); }
	/**
	 * Without an account, a connection or hosting support, nothing is sent and finished runs at
	 * once on the caller's thread. A visible call is dropped while a mutation is pending;
	 * otherwise it takes actionPending and shows progress in status.
	 */
	private static void worldCall(String path, JsonObject data, boolean visible, Consumer<JsonObject> done, Runnable finished) {
		UUID account = state.uuid();
		if (account == null || !connected() || !hostingSupported) { if (finished != null) finished.run(); return; }
		if (visible) { if (mutationPending()) return; actionPending = true; status = "Sending world invitation..."; revision++; }
		IO.execute(() -> { try {
			// Checking the account before sending avoids a request on behalf of a replaced
			// account.
			if (!Objects.equals(account, identity)) return;
			JsonObject response = call(path,data);
			if (!Objects.equals(account, identity)) return;
			if (visible) status = "World invitation sent";
			// done runs through the class_310.method_1551() executor, and only if the account
			// still matches when it runs.
			if (done != null) class_310.method_1551().execute(() -> { if (Objects.equals(account, identity)) done.accept(response); });
		} catch (Exception error) {
			failed(error);
		} finally {
			// finished is queued after success and after failure alike, with the same account
			// check. A caller that passes it always gets a completion signal while the account
			// stays the same.
			if (visible) actionPending = false;
			revision++;
			if (finished != null) class_310.method_1551().execute(() -> { if (Objects.equals(account, identity)) finished.run(); });
		}});
	}
	/** Registers a hosted world session with the service. */
	public static void publishWorld(String session, String address, String world, Runnable done) {
		// Control characters become spaces, the ends are stripped, an empty result becomes
		// "Minecraft world", and labels are cut to 96 characters. Example: "  My\tWorld\n" becomes
		// "My World".
		String label = world.replaceAll("[\\p{Cntrl}]", " ").strip();
		if (label.isEmpty()) label = "Minecraft world"; if (label.length() > 96) label = label.substring(0,96);
		// done runs only after the server accepts the session. A failed call reports through
		// failed() instead.
		worldCall("/v1/hosting/session",json("session",session,"address",address,"world",label),false,response -> done.run());
	}
	/**
	 * Nothing runs afterwards, and errors only show up in status.
	 */
	public static void closeWorld(String session) { worldCall("/v1/hosting/close",json("session",session),false,null); }
	/** Invites a friend to a hosted world session. */
	public static void inviteWorld(String session, UUID friend) { worldCall("/v1/hosting/invite",json("session",session,"recipient",friend),true,null); }
	/** Resolves a world invitation and opens the join screen if the returned address is valid. */
	public static void openWorldInvite(String notice, class_437 parent) {
		// If mc.field_1755 is no longer parent when the response arrives, the reply is ignored.
		// The address must pass WorldAddress.internet or WorldAddress.lan; otherwise only status
		// changes.
		worldCall("/v1/hosting/join",json("id",notice),false,response -> {
			class_310 mc = class_310.method_1551(); if (mc.field_1755 != parent) return;
			String address = optional(response,"address"), world = optional(response,"world");
			if (!WorldAddress.internet(address) && !WorldAddress.lan(address)) { status = "Invalid world address"; revision++; return; }
			mc.method_1507(new JoinWorldScreen(parent,notice,world,address));
		});
	}
	/** Resolves a world invitation and hands the world name and a valid address to the callback. */
	public static void validateWorldInvite(String notice, class_437 parent, BiConsumer<String,String> join, Runnable finished) {
		// Uses the same checks as openWorldInvite, but passes the world name and then the address
		// to join instead of opening a screen. finished runs even when the join is rejected.
		worldCall("/v1/hosting/join",json("id",notice),false,response -> {
			class_310 mc = class_310.method_1551(); if (mc.field_1755 != parent) return;
			String address = optional(response,"address"), world = optional(response,"world");
			if (!WorldAddress.internet(address) && !WorldAddress.lan(address)) { status = "Invalid world address"; revision++; return; }
			join.accept(world, address);
		}, finished);
	}
	/**
	 * Gifting needs the server flag plus everything canPurchase() requires.
	 */
	public static boolean canGift() { return gifting && canPurchase(); }
	/**
	 * One file per account under the game directory taken from field_1697.
	 */
	private static Path readFile(UUID account) { return class_310.method_1551().field_1697.toPath().resolve("config/velredex-test/inbox-" + account + ".json"); }
	/**
	 * Loaded once per account and cached. A missing, unreadable or malformed file gives an empty
	 * set without any error, and later marks are added to the cached set.
	 */
	private static Set<String> readIds(UUID account) { return localRead.computeIfAbsent(account, id -> { Set<String> result = ConcurrentHashMap.newKeySet(); try { Path file = readFile(id); if (Files.exists(file)) for (JsonElement e : JsonParser.parseString(Files.readString(file)).getAsJsonArray()) result.add(e.getAsString()); } catch (Exception ignored) {} return result; }); }
	/**
	 * Each capability flag changes only when its key is present. The inbox is replaced only when
	 * "inbox" is present, so responses without it keep the current list.
	 */
	private static void acceptInbox(JsonObject response) {
		if (response.has("hostingSupported")) hostingSupported = response.get("hostingSupported").getAsBoolean();
		if (response.has("gifting")) gifting = response.get("gifting").getAsBoolean();
		if (response.has("inboxSupported")) inboxSupported = response.get("inboxSupported").getAsBoolean();
		if (!response.has("inbox")) return;
		ArrayList<Notice> rows = new ArrayList<>();
		// id, type, title, body, created and read are required. A notice without one throws, and
		// the exception goes to the calling task's catch.
		for (JsonElement e : response.getAsJsonArray("inbox")) { JsonObject n = e.getAsJsonObject(); rows.add(new Notice(str(n,"id"),str(n,"type"),str(n,"title"),str(n,"body"),optional(n,"sender"),optional(n,"item"),n.get("created").getAsLong(),n.get("read").getAsBoolean(),optional(n,"senderName"),optional(n,"state"),optional(n,"rank"))); }
		inbox = List.copyOf(rows); revision++;
		// accept() calls this before it rebuilds state, so the uuid in "me" is preferred over a
		// state that may belong to the previous response.
		UUID account = response.has("me") ? UUID.fromString(str(response.getAsJsonObject("me"),"uuid")) : state.uuid();
		if (account != null) {
			Path file = class_310.method_1551().field_1697.toPath().resolve("config/velredex-test/inbox-alerts-" + account + ".json");
			Set<String> seen = announced.computeIfAbsent(account,key -> { Set<String> ids = new HashSet<>(); try { if (Files.isRegularFile(file)) for (JsonElement id : JsonParser.parseString(Files.readString(file)).getAsJsonArray()) ids.add(id.getAsString()); } catch (Exception ignored) {} return ids; });
			// fresh is computed before the rows are marked seen. Each unread notice that is not a
			// friend request is therefore announced only once per account.
			List<Notice> fresh = rows.stream().filter(notice -> !notice.read() && !notice.type().equals("friend_request") && !seen.contains(notice.id())).toList();
			// Every row is marked, read ones included.
			boolean changed = false; for (Notice row : rows) changed |= seen.add(row.id());
			if (changed) {
				// Pruning to the current ids keeps the file from growing. Example: seen {a,b} and
				// rows {b,c} add c, then trim the set to {b,c}.
				seen.retainAll(rows.stream().map(Notice::id).collect(Collectors.toSet()));
				// Write errors are ignored, but the in-memory set is already updated, so this
				// session will not announce the same ids again.
				try { JsonArray array = new JsonArray(); seen.forEach(array::add); Files.createDirectories(file.getParent()); Files.writeString(file,array.toString()); } catch (Exception ignored) {}
			}
			// The alert is delivered through the executor only if this account is still the
			// signed-in identity.
			if (!fresh.isEmpty()) class_310.method_1551().execute(() -> { if (account.equals(identity)) InboxNotifications.received(fresh); });
		}
	}
	public static void readNotice(String id) {
		UUID account = state.uuid();
		// No read is sent without an account, or while the same notice is already being marked.
		if (account == null || !reading.add(account + ":" + id)) return;
		IO.execute(() -> { try {
			if (!Objects.equals(account, state.uuid())) return;
			// With server support, the server marks the notice and the whole inbox is re-read;
			// clearing syncRevision makes the next sync a full one. Without it, the id is added to
			// the local set, the file is rewritten sorted, and the notice is marked read in
			// memory.
			if (inboxSupported) { JsonObject response = call("/v1/inbox/read", json("id",id)); if (!Objects.equals(account, state.uuid())) return; acceptInbox(response); syncRevision=""; nextPoll=0; }
			else { Set<String> ids = readIds(account); ids.add(id); JsonArray array = new JsonArray(); ids.stream().sorted().forEach(array::add); Path file = readFile(account); Files.createDirectories(file.getParent()); Files.writeString(file,array.toString()); inbox = inbox.stream().map(n -> n.id().equals(id) ? n.asRead() : n).toList(); revision++; }
		} catch (Exception e) { failed(e); } finally { reading.remove(account + ":" + id); }});
	}
	public static void inboxAction(String id, String action) { action("/v1/inbox/action", json("id",id,"action",action)); }
	/**
	 * requestId and expectedPrice go to the server unchanged. Without gifting support, only status
	 * changes.
	 */
	public static void gift(String item, UUID recipient, String message, String requestId, int expectedPrice) { if (!gifting) { status = "Gift service update required"; return; } action("/v1/gift", json("item",item,"recipient",recipient,"message",message,"requestId",requestId,"expectedPrice",expectedPrice)); }

	private static volatile State state = State.empty();
	private static volatile Map<UUID,Look> peers = Map.of();
	/**
	 * busy marks a sync, a transaction load or an action running on IO. restoring marks a saved
	 * look being applied. closing is set by close() and never cleared, so tick() and
	 * reconnectOnInput() stop for the rest of the session.
	 */
	private static volatile boolean busy, actionPending, restoring, receiveRequests = true, closing, purchaseQuotes;
	private static volatile String status = "Connecting to Velredex...";
	/**
	 * revision only ever increases and lets readers detect change. lastSuccess drives connected(),
	 * peerSuccess drives look() freshness, and nextPoll is the epoch millisecond before which
	 * tick() will not sync.
	 */
	private static volatile long revision, lastSuccess, peerSuccess, nextPoll;
	/**
	 * lastLoadout is the last loadout payload known to match the server. tick() pushes the local
	 * loadout only when its payload differs.
	 */
	private static volatile String token = "", lastLoadout = "";
	public static String relayToken() { return token; }
	/**
	 * -1 means no server revision is known yet, and tick() pushes no edits until a sync or outfit
	 * call supplies one.
	 */
	private static volatile long loadoutRevision = -1;
	/**
	 * Sent with each sync, and an empty value asks for a full answer. A response with "unchanged"
	 * skips rebuilding state and peers.
	 */
	private static String syncRevision = "";
	/**
	 * Expiry in epoch milliseconds, set 60 seconds before the server's stated lifetime ends.
	 */
	private static long tokenUntil;
	private static UUID identity;
	/**
	 * Consecutive failures, capped at 5 by failed() to bound the backoff.
	 */
	private static int failures;
	/**
	 * A System.nanoTime value before which input does not trigger another reconnect.
	 */
	private static long nextInputReconnect;

	public static State state() { return state; }
	/** Retries a lost connection on user input, at most once per second. */
	public static void reconnectOnInput() { if (PixoClient.config() == null || closing || restoring || busy() || connected()) return; long now = System.nanoTime(); if (now < nextInputReconnect) return; nextInputReconnect = now + 1_000_000_000L; nextPoll = 0; tick(); }
	public static long revision() { return revision; }
	public static String status() { return status; }
	/** True while an action or a loadout restore is in progress. */
	public static boolean mutationPending() { return actionPending || restoring; }
	/** True while a sync or an action is running. */
	public static boolean busy() { return busy || actionPending; }
	public static boolean receiveRequests() { return receiveRequests; }
	/**
	 * Counts friend entries that are incoming and not yet accepted.
	 */
	public static int incomingRequests() { return (int) state.friends().stream().filter(f -> f.incoming() && !f.accepted()).count(); }
	/**
	 * Purchases need a live connection, a server that supports price quotes, and no other action
	 * running.
	 */
	public static boolean canPurchase() { return connected() && purchaseQuotes && !actionPending; }
	/**
	 * Account data is kept for display, but it counts as connected only for 60 seconds after the
	 * last successful response. Example: 30 seconds ago gives true, 61 seconds gives false.
	 */
	public static boolean connected() { return state.uuid() != null && System.currentTimeMillis() - lastSuccess < 60_000L; }
	/**
	 * The default icon is always owned. Any other item counts only when the loaded state belongs
	 * to the current identity, so items from a previous account never count after a switch.
	 */
	public static boolean owns(String id) { return id.equals("icon:velredex") || state.uuid() != null && state.uuid().equals(identity) && state.owned().contains(id); }
	/** An item is usable when it is owned and its parent item, if any, is owned too. */
	public static boolean usable(String id) { if (!owns(id)) return false; Product p = product(id); return p == null || p.parent().isEmpty() || owns(p.parent()); }
	/**
	 * Linear scan of the catalog, returning null for unknown ids.
	 */
	public static Product product(String id) { for (Product p : state.catalog()) if (p.id().equals(id)) return p; return null; }
	/**
	 * Once 60 seconds pass without a peer update, the icon is blanked and the other slots are kept
	 * as last known.
	 */
	public static Look look(UUID player) { Look p = peers.get(player); return p == null ? null : System.currentTimeMillis()-peerSuccess < 60_000L ? p : new Look("",p.cape(),p.capeFlags(),p.rank(),p.wing(),p.shield(),p.aura(),p.chroma(),p.auraColors()); }
	/**
	 * A null list or more than 200 players throws before name effects, emotes or peers change.
	 * Emotes.clock has already run by then.
	 */
	public static void acceptLive(JsonObject json) {
		Emotes.clock(json);
		JsonArray list = json.getAsJsonArray("players");
		if (list == null || list.size() > 200) throw new IllegalArgumentException("Live snapshot size");
		NameEffects.accept(list);
		Map<UUID,Look> looks = new HashMap<>();
		for (JsonElement e : list) {
			JsonObject p = e.getAsJsonObject();
			// uuid, icon, cape, capeFlags and rank are required, and the other slots default to
			// "".
			looks.put(UUID.fromString(str(p,"uuid")), new Look(str(p,"icon"),str(p,"cape"),p.get("capeFlags").getAsInt(),str(p,"rank"),optional(p,"wing"),optional(p,"shield"),optional(p,"aura"),chroma(p),auraColors(p)));
		}
		Emotes.accept(list);
		// Peers are replaced wholesale, so players missing from this snapshot lose their look.
		peers = Map.copyOf(looks); peerSuccess = System.currentTimeMillis(); revision++;
	}
	public static void refresh() { nextPoll = 0; }

	public static void tick() {
		// While a restore is queued, tick() does nothing, so no new sync can overlap the look
		// being applied.
		if (closing || restoring) return;
		class_310 mc = class_310.method_1551(); class_320 user = mc.method_1548();
		// An identity change resets only when no IO work is running. Otherwise it returns and
		// tries again on a later tick, so an in-flight response cannot land in the new account's
		// cleared state.
		if (identity == null || !identity.equals(user.method_44717())) {
			if (busy()) return;
			PixoClient.config().resetCosmetics();
			identity = user.method_44717(); state = State.empty(); peers = Map.of(); NameEffects.clear(); token = ""; daily = null; dailyReward = null; dailyRequest = ""; purchaseQuotes = false; gifting = false; inboxSupported = false; hostingSupported = false; inbox = List.of(); lastLoadout = ""; loadoutRevision = -1; syncRevision = ""; receiveRequests = true; nextPoll = 0;
			FriendNotifications.reset(); InboxNotifications.reset();
			revision++;
		}
		// With no method_1562() result the player list is empty, so only the player's own data is
		// requested.
		List<String> visible = subscriptions.update(mc.method_1562() == null ? List.of() : mc.method_1562().method_2880(), p -> p.method_2966().id());
		// The live channel is updated on every tick, even when no sync is due.
		CosmeticLive.update(token, visible);
		long now = System.currentTimeMillis();
		if (busy() || now < nextPoll) return;
		// An access token shorter than 20 characters counts as not signed in, and the next check
		// waits 30 seconds.
		if (user.method_1674() == null || user.method_1674().length() < 20) { status = "Sign in with Minecraft to use online features"; nextPoll = now + 30_000L; return; }
		String server = mc.method_1558() == null ? "" : mc.method_1558().field_3761;
		UUID uuid = user.method_44717(); String name = user.method_1676(); String access = user.method_1674();
		// These values are taken before handing off to IO. The sync can then tell whether the
		// player changed cosmetics while the request was running.
		JsonObject localLoadout = currentLoadout();
		String localFingerprint = cosmeticFingerprint();
		String localPayload = localLoadout.toString();
		long expectedRevision = loadoutRevision;
		// nextPoll moves one second ahead. A successful sync or restore may reset it to 0 later.
		busy = true; nextPoll = now + 1_000L;
		IO.execute(() -> { try {
			// A null account means this is the first sync since start or reset. The server's
			// loadout then replaces the local one, and no local edit is pushed.
			boolean restore = state.uuid() == null;
			// Renewing the token: the challenge gives a serverId, joinServer registers it with the
			// player's access token, and verify returns the token with expiresIn in seconds.
			// Example: 3600 keeps it for 3540 seconds. syncRevision is cleared so the new session
			// gets a full sync.
			if (token.isEmpty() || System.currentTimeMillis() > tokenUntil) {
				JsonObject challenge = call("/v1/auth/challenge", json("uuid",uuid.toString(),"name",name));
				String serverId = challenge.get("serverId").getAsString();
				mc.method_73361().comp_837().joinServer(uuid, access, serverId);
				JsonObject auth = call("/v1/auth/verify", json("serverId",serverId));
				token = auth.get("token").getAsString(); tokenUntil = System.currentTimeMillis()+auth.get("expiresIn").getAsLong()*1000L-60_000L;
				syncRevision = "";
			}
			boolean conflict = false;
			/*
			 * Local loadout edits are saved against the last known revision. A
			 * rejected save is treated as a conflict, and the server's loadout is
			 * loaded instead of the local draft.
			 */
			if (!restore && connected() && expectedRevision >= 0 && !localPayload.equals(lastLoadout)) {
				// The copy keeps expectedRevision out of localLoadout, whose payload string is
				// compared with lastLoadout.
				JsonObject edit = localLoadout.deepCopy();
				edit.addProperty("expectedRevision", expectedRevision);
				try {
					JsonObject saved = call("/v1/loadout",edit).getAsJsonObject("me");
					loadoutRevision = saved.get("loadoutRevision").getAsLong();
					lastLoadout = localPayload;
				} catch (ApiException rejected) {
					// 403, 409 and 428 count as a conflict, and the sync below then loads the
					// server's loadout. Any other code goes to the outer catch and failed().
					if (rejected.code != 403 && rejected.code != 409 && rejected.code != 428) throw rejected;
					conflict = true;
					// Force a full sync so the saved loadout is returned.
					syncRevision = "";
				}
			}
			JsonObject q = json("server",state.showServer()?server:"","revision",syncRevision);
			JsonArray ids = new JsonArray(); visible.forEach(ids::add); q.add("players", ids);
			// Emotes come from the sync only while the live channel is down. syncRevision is
			// stored even for "unchanged" answers.
			JsonObject remote = call("/v1/sync",q); Emotes.clock(remote); dailyClock(remote); if (remote.has("players") && !CosmeticLive.connected()) Emotes.accept(remote.getAsJsonArray("players")); syncRevision = str(remote,"revision");
			if (!remote.has("unchanged")) {
				accept(remote); acceptFriends(remote); NameEffects.accept(remote.getAsJsonArray("players"));
				Map<UUID,Look> looks = new HashMap<>();
				for (JsonElement element : remote.getAsJsonArray("players")) {
					JsonObject p = element.getAsJsonObject();
					looks.put(UUID.fromString(str(p,"uuid")), new Look(str(p,"icon"),str(p,"cape"),p.get("capeFlags").getAsInt(),str(p,"rank"),optional(p,"wing"),optional(p,"shield"),optional(p,"aura"),chroma(p),auraColors(p)));
				}
				// Peers from the sync are used only while the live channel is down, so they never
				// overwrite a live snapshot.
				if (!CosmeticLive.connected()) peers = Map.copyOf(looks); revision++;
				JsonObject savedMe = remote.getAsJsonObject("me"), saved = savedMe.getAsJsonObject("look");
				// conflict is assigned more than once, so the lambda below cannot capture it; this
				// final copy can.
				boolean replaceConflictingDraft = conflict;
				// restoring is raised before queuing, and the queued task's finally lowers it.
				restoring = true;
				mc.execute(() -> { try {
					// Apply all cosmetic slots together on the client thread.
					if (!uuid.equals(mc.method_1548().method_44717())) return;
					// If the player changed cosmetics during the sync and there is no conflict,
					// the saved look is not applied. Clearing syncRevision makes the next tick
					// push the edit and then sync in full.
					if (!replaceConflictingDraft && !localFingerprint.equals(cosmeticFingerprint())) { syncRevision=""; return; }
					// Taken before overwriting, so the fingerprint comparison further down can
					// tell whether anything actually changed.
					String previousCosmetics = cosmeticFingerprint();
					ClientConfig config = PixoClient.config();
					String savedCape = str(saved,"cape");
					config.cosmetics().iconId = str(saved,"icon").replace("icon:","");
					config.cosmetics().capeId = savedCape.replace("cape:","");
					// Type prefixes are stripped, so "cape:foo" is stored as "foo", and missing
					// optional slots become "".
					config.cosmetics().wingId = optional(saved,"wing").replace("wing:",""); config.cosmetics().shieldId = optional(saved,"shield").replace("shield:",""); config.cosmetics().auraId = optional(saved,"aura").replace("aura:",""); config.cosmetics().cosmeticChroma = new HashSet<>(chroma(saved)); config.cosmetics().auraColors = new HashMap<>(); if (saved.has("auraColors") && saved.get("auraColors").isJsonObject()) saved.getAsJsonObject("auraColors").entrySet().forEach(entry -> { if (entry.getValue().isJsonPrimitive()) config.cosmetics().auraColors.put(entry.getKey(),entry.getValue().getAsString()); });
					// The name style changes only when the saved look has nameEffect. effects
					// stays null unless the look carries a nameEffects list.
					if (saved.has("nameEffect")) { var style=config.profile().nameStyle; style.effect=optional(saved,"nameEffect"); style.effects=null; if (saved.has("nameEffects")) { style.effects=new ArrayList<>(); saved.getAsJsonArray("nameEffects").forEach(entry -> style.effects.add(entry.getAsString())); } style.subtitle=optional(saved,"subtitle"); if (saved.has("subtitleScale")) style.scale=saved.get("subtitleScale").getAsDouble(); if (saved.has("subtitleBackground")) style.background=saved.get("subtitleBackground").getAsBoolean(); style.normalize(); }
					if (restore && !savedCape.isEmpty()) config.state("capes").enabled = true;
					int savedFlags = saved.get("capeFlags").getAsInt();
					// lastLoadout is recomputed from the config just applied, so the next tick
					// sees no difference and does not send the server's own loadout back.
					config.cosmetics().capeFlags = savedFlags; config.cosmetics().shareIcon = savedMe.get("shareIcon").getAsBoolean(); loadoutRevision = savedMe.get("loadoutRevision").getAsLong(); lastLoadout = currentLoadout().toString(); if (replaceConflictingDraft) status = "Your look changed on another device. The latest look is loaded.";
					// Reapply only on the first restore or when the cosmetics changed.
					if (restore || !previousCosmetics.equals(cosmeticFingerprint())) PixoClient.apply();
					// Only the first restore writes the config to disk here.
					if (restore) {
						PixoClient.saveAsync(null);
					}
				} finally { restoring = false; nextPoll = 0; }});
			}
			peerSuccess = System.currentTimeMillis();
			// After a conflict, status keeps the conflict message instead of "Connected".
			if (!conflict) status = "Connected"; failures = 0; lastSuccess = System.currentTimeMillis();
		} catch (Exception e) { failed(e); }
		finally { busy = false; } });
	}

	/**
	 * Items that are not usable fall back: an icon to "icon:velredex" and every other slot to "".
	 * An empty iconId stays "". capeFlags is sent as 0 when there is no cape.
	 */
	private static JsonObject currentLoadout() {
		ClientConfig.Profile c = PixoClient.config().cosmetics();
		String icon = c.iconId.isEmpty() ? "" : usable("icon:"+c.iconId) ? "icon:"+c.iconId : "icon:velredex";
		String cape = usable("cape:"+c.capeId) ? "cape:"+c.capeId : "";
		JsonObject result =json("icon", icon, "cape", cape, "capeFlags", cape.isEmpty()?0:c.capeFlags, "shareIcon", c.shareIcon);
		// Chroma is sorted and the aura colors go through a TreeMap, so the same choices always
		// give the same payload string for the lastLoadout comparison.
		result.addProperty("wing", usable("wing:"+c.wingId)?"wing:"+c.wingId:""); result.addProperty("shield", usable("shield:"+c.shieldId)?"shield:"+c.shieldId:""); result.addProperty("aura", usable("aura:"+c.auraId)?"aura:"+c.auraId:""); JsonArray chroma = new JsonArray(); c.cosmeticChroma.stream().filter(AccountService::usable).sorted().forEach(chroma::add); result.add("chroma",chroma); result.add("auraColors", ClientConfig.GSON.toJsonTree(new TreeMap<>(c.auraColors)));
		// Name fields are sent only when NameEffects.entitled() is true. The style is normalized
		// first, which changes the stored style.
		if (NameEffects.entitled()) { NameStyle style = PixoClient.config().profile().nameStyle; style.normalize(); result.addProperty("nameEffect",style.effect); JsonArray effects=new JsonArray(); style.effects.forEach(effects::add); result.add("nameEffects",effects); result.addProperty("subtitle",style.subtitle); result.addProperty("subtitleScale",style.scale); result.addProperty("subtitleBackground",style.background); }
		return result;
	}

	/**
	 * The TreeSet and TreeMap fix the order, so two configs with the same choices produce equal
	 * strings. Like currentLoadout, this normalizes the name style in place.
	 */
	private static String cosmeticFingerprint() { ClientConfig.Profile c = PixoClient.config().cosmetics(); NameStyle s=PixoClient.config().profile().nameStyle; s.normalize(); return c.iconId+"|"+c.capeId+"|"+c.capeFlags+"|"+c.shareIcon+"|"+c.wingId+"|"+c.shieldId+"|"+c.auraId+"|"+new TreeSet<>(c.cosmeticChroma)+"|"+new TreeMap<>(c.auraColors)+"|"+s.effects+"|"+s.subtitle+"|"+s.scale+"|"+s.background; }
	/**
	 * Carries the HTTP status so callers can tell server-answered errors from transport failures.
	 */
	private static final class ApiException extends IOException { final int code; ApiException(int code, String message) { super(message); this.code = code; } }

	/**
	 * Sends a GET when data is null and otherwise POSTs the JSON. The bearer header is added only
	 * while a token is held.
	 */
	private static JsonObject call(String path, JsonObject data) throws Exception {
		HttpRequest.Builder builder = HttpRequest.newBuilder(URI.create(ORIGIN+path)).timeout(Duration.ofSeconds(10)).header("Accept","application/json");
		if (!token.isEmpty()) builder.header("Authorization","Bearer "+token);
		if (data != null) builder.header("Content-Type","application/json").POST(HttpRequest.BodyPublishers.ofString(data.toString())); else builder.GET();
		HttpResponse<String> response = Network.HTTP.send(builder.build(), HttpResponse.BodyHandlers.ofString());
		// The limit is counted in characters of the decoded body, 262144 of them.
		if (response.body().length() > 262144) throw new IOException("API response too large");
		// A 401 clears the session and cached account data. The answer is still parsed below, so
		// it ends as an ApiException or an IOException.
		if (response.statusCode() == 401) {
			token = ""; tokenUntil = 0; daily = null; state = State.empty(); peers = Map.of(); NameEffects.clear(); purchaseQuotes = false; gifting = false; inboxSupported = false; hostingSupported = false; inbox = List.of(); syncRevision = ""; revision++;
		}
		JsonObject result;
		// A body that is not a JSON object becomes an IOException, with a size message for HTTP
		// 413.
		try { result = JsonParser.parseString(response.body()).getAsJsonObject(); }
		catch (RuntimeException e) { throw new IOException(response.statusCode() == 413 ? "Profile exceeds server size limit" : "Velredex service unavailable (HTTP "+response.statusCode()+")"); }
		// Any status other than 200 throws, using the server's "error" text when it has one.
		if (response.statusCode() != 200) throw new ApiException(response.statusCode(), result.has("error") ? str(result,"error") : "Velredex request failed");
		return result;
	}

	/**
	 * The server clock and inbox are taken from every response. The account fields are rebuilt
	 * only when "me" is present.
	 */
	private static void accept(JsonObject response) {
		dailyClock(response); acceptInbox(response); if (!response.has("me")) return;
		JsonObject m = response.getAsJsonObject("me"); State old = state;
		Set<String> owned = new HashSet<>();
		for (JsonElement i : m.getAsJsonArray("owned")) owned.add(i.getAsString());
		// The old catalog is kept unless the response includes one, and purchaseQuotes is
		// recomputed only with a catalog.
		List<Product> products = old.catalog();
		if (response.has("catalog")) purchaseQuotes = response.has("purchaseQuotes") && response.get("purchaseQuotes").getAsBoolean();
		if (response.has("catalog")) {
			ArrayList<Product> items = new ArrayList<>();
			for (JsonElement entry : response.getAsJsonArray("catalog")) {
				JsonObject p = entry.getAsJsonObject();
				// Entries with enabled false are skipped, and entries without the key are kept.
				if (p.has("enabled") && !p.get("enabled").getAsBoolean()) continue;
				ArrayList<String> members = new ArrayList<>();
				if (p.has("members")) for (JsonElement member : p.getAsJsonArray("members")) members.add(member.getAsString());
				// shop and admin_only arrive as numbers, and any nonzero value means true.
				items.add(new Product(str(p,"id"),str(p,"name"),str(p,"kind"),str(p,"parent"),p.get("price").getAsInt(),p.get("shop").getAsInt()!=0,p.get("admin_only").getAsInt()!=0,List.copyOf(members),p.has("basePrice")?p.get("basePrice").getAsInt():p.get("price").getAsInt(),p.has("discountPercent")?p.get("discountPercent").getAsInt():0,parseOffer(p)));
			}
			products = List.copyOf(items);
		}
		// Friends, blocks and receipts carry over from the previous state, and only acceptFriends
		// and transactions() replace them.
		state = new State(UUID.fromString(str(m,"uuid")),m.get("coins").getAsInt(),str(m,"rank"),Set.copyOf(owned),products,old.friends(),old.blocked(),old.receipts(),m.get("showOnline").getAsBoolean(),m.get("showServer").getAsBoolean());
		// When the same account moves up to "pixo+", the icon becomes "velredex_plus". The queued
		// task checks again that the account and rank still match before saving.
		if ("pixo+".equals(state.rank()) && !"pixo+".equals(old.rank()) && state.uuid().equals(old.uuid())) { UUID recipient = state.uuid(); class_310.method_1551().execute(() -> { if (recipient.equals(state.uuid()) && "pixo+".equals(state.rank())) { PixoClient.config().cosmetics().iconId = "velredex_plus"; PixoClient.saveAsync(null); } }); }
		if (m.has("daily")) {
			JsonObject d = m.getAsJsonObject("daily");
			daily = new Daily(d.get("streak").getAsInt(),d.get("amount").getAsInt(),d.get("nextClaim").getAsLong(),str(d,"cape"));
		}
		// An absent flag means friend requests are accepted.
		receiveRequests = !m.has("receiveRequests") || m.get("receiveRequests").getAsBoolean();
		lastSuccess = System.currentTimeMillis(); revision++;
	}

	private static void updateFriends() throws Exception { acceptFriends(call("/v1/friends",null)); }

	private static void acceptFriends(JsonObject response) {
		List<Friend> friends = new ArrayList<>(), blocked = new ArrayList<>();
		for (JsonElement e : response.getAsJsonArray("friends")) { JsonObject f = e.getAsJsonObject(); friends.add(new Friend(UUID.fromString(str(f,"uuid")),str(f,"name"),f.get("accepted").getAsBoolean(),f.get("incoming").getAsBoolean(),f.get("online").getAsBoolean(),f.get("lastSeen").getAsLong(),str(f,"server"))); }
		for (JsonElement e : response.getAsJsonArray("blocks")) { JsonObject f = e.getAsJsonObject(); blocked.add(new Friend(UUID.fromString(str(f,"uuid")),str(f,"name"),false,false,false,0,"")); }
		// Comparator.comparing puts false before true, and reversed() flips that, so online
		// friends come first; names then sort case-insensitively. Example: offline "amy", online
		// "Zed" and online "bob" sort as bob, Zed, amy.
		friends.sort(Comparator.comparing(Friend::online).reversed().thenComparing(Friend::name, String.CASE_INSENSITIVE_ORDER));
		State s = state; state = new State(s.uuid(),s.coins(),s.rank(),s.owned(),s.catalog(),List.copyOf(friends),List.copyOf(blocked),s.receipts(),s.showOnline(),s.showServer());
		// Without inbox support, the inbox is built from pending incoming requests. Each notice
		// gets the id "request:<uuid>" and takes its read flag from the local read set.
		if (!inboxSupported && s.uuid() != null) { Set<String> read = readIds(s.uuid()); inbox = friends.stream().filter(friend -> friend.incoming() && !friend.accepted()).map(friend -> new Notice("request:" + friend.uuid(), "friend_request", "Friend request", friend.name() + " sent you a Velredex friend request.", friend.uuid().toString(), "", 0, read.contains("request:" + friend.uuid()))).toList(); }
		List<Friend> snapshot = List.copyOf(friends);
		// The immutable snapshot is passed to the executor, so later edits to the working list
		// cannot reach the notifications.
		class_310.method_1551().execute(() -> FriendNotifications.update(snapshot));
	}

	/**
	 * Only one action runs at a time. Offline calls ask for a sync instead. busy is raised inside
	 * the task so tick() skips while the request runs, and the friends list is reloaded after
	 * every successful action.
	 */
	private static void action(String path, JsonObject data) { if (actionPending) { status = "Please wait for the current action"; return; } if (!connected()) { status = "Online connection required"; refresh(); return; } actionPending = true; status = "Saving..."; IO.execute(() -> { busy = true; try { accept(call(path,data)); updateFriends(); status = path.equals("/v1/gift") ? "Gift sent" : "Saved"; nextPoll = 0; revision++; } catch (Exception e) { failed(e); } finally { busy = false; actionPending = false; revision++; } }); }

	/**
	 * Messages under 160 characters become the status. A 4xx answer other than 401 or 429, while
	 * account data is loaded, retries after one second without counting. Other errors back off:
	 * failures 1 to 4 wait 10, 20, 40 and 80 seconds, and 5 gives 160, capped at 120 seconds.
	 */
	private static void failed(Exception e) { String message = e.getMessage(); status = message != null && message.length() < 160 ? message : "Velredex connection unavailable"; if (e instanceof ApiException api && state.uuid() != null && api.code >= 400 && api.code < 500 && api.code != 401 && api.code != 429) { nextPoll = System.currentTimeMillis()+1_000L; revision++; return; } failures = Math.min(5, failures+1); nextPoll = System.currentTimeMillis()+Math.min(120_000L, 5_000L<<failures); revision++; }

	public static void purchase(String item, String requestId, int expectedPrice) { if (!purchaseQuotes) { status = "Shop service update required"; return; } action("/v1/purchase", json("item",item,"requestId",requestId,"expectedPrice",expectedPrice)); }
	/**
	 * The request runs on IO, and errors reach the future wrapped in CompletionException.
	 */
	public static CompletableFuture<JsonObject> emote(String item, String instance) { return CompletableFuture.supplyAsync(() -> { try { return call("/v1/emote", json("item",item,"instance",instance)); } catch (Exception e) { throw new CompletionException(e); } }, IO); }
	/**
	 * The item must be usable, and both actionPending and restoring are raised, so tick() and
	 * other actions wait. The flags drop in the queued task's finally or, when the request fails,
	 * in the catch.
	 */
	public static void outfit(String item) { if (mutationPending() || !connected() || !usable(item)) return; UUID outfitOwner = class_310.method_1551().method_1548().method_44717(); actionPending = true; restoring = true; status = "Equipping outfit..."; IO.execute(() -> { try { JsonObject response = call("/v1/outfit", json("item",item,"expectedRevision",loadoutRevision)); accept(response); JsonObject saved = response.getAsJsonObject("me").getAsJsonObject("look"); class_310.method_1551().execute(() -> { try {
		// If the player switched accounts meanwhile, the returned look is not applied; the finally
		// still clears the flags.
		if (!outfitOwner.equals(class_310.method_1551().method_1548().method_44717())) return;
		ClientConfig config = PixoClient.config();
		// Each slot is applied with its prefix stripped. Capes are switched on when a cape is set,
		// and icons when the outfit's members include an icon. lastLoadout is taken from the
		// applied config so the next tick does not push it back.
		config.cosmetics().iconId = str(saved,"icon").replace("icon:",""); config.cosmetics().capeId = str(saved,"cape").replace("cape:",""); config.cosmetics().wingId = optional(saved,"wing").replace("wing:",""); config.cosmetics().shieldId = optional(saved,"shield").replace("shield:",""); config.cosmetics().auraId = optional(saved,"aura").replace("aura:",""); config.cosmetics().cosmeticChroma = new HashSet<>(chroma(saved)); config.cosmetics().auraColors = new HashMap<>(); if (saved.has("auraColors") && saved.get("auraColors").isJsonObject()) saved.getAsJsonObject("auraColors").entrySet().forEach(entry -> { if (entry.getValue().isJsonPrimitive()) config.cosmetics().auraColors.put(entry.getKey(),entry.getValue().getAsString()); }); config.cosmetics().capeFlags = saved.get("capeFlags").getAsInt(); config.cosmetics().shareIcon = response.getAsJsonObject("me").get("shareIcon").getAsBoolean(); loadoutRevision = response.getAsJsonObject("me").get("loadoutRevision").getAsLong(); if (!config.cosmetics().capeId.isEmpty()) config.state("capes").enabled = true; Product product = product(item); if (product != null && product.members().stream().anyMatch(id -> id.startsWith("icon:"))) config.state("icons").enabled = true; PixoClient.apply(); PixoClient.saveAsync(null); lastLoadout = currentLoadout().toString(); status = "Outfit equipped"; } finally { restoring = false; actionPending = false; nextPoll = 0; revision++; }}); } catch (Exception e) { restoring = false; actionPending = false; failed(e); } }); }
	public static void privacy(boolean online, boolean server) { action("/v1/privacy", json("showOnline",online,"showServer",server)); }
	/**
	 * The current privacy choices are sent along, so only receiveRequests changes.
	 */
	public static void receiveRequests(boolean enabled) { action("/v1/privacy", json("showOnline",state.showOnline(),"showServer",state.showServer(),"receiveRequests",enabled)); }
	/**
	 * Setting closing stops tick() for good. The offline notice is sent only when a token exists,
	 * and waiting for it stops after 1.2 seconds with any error ignored.
	 */
	public static void close() {
		closing = true; CosmeticLive.close();
		if (token.isEmpty()) return;
		try {
			IO.submit(() -> { try { call("/v1/offline",json()); } catch (Exception ignored) {} }).get(1200L, TimeUnit.MILLISECONDS);
		} catch (Exception ignored) {}
	}
	public static void addFriend(String name) { action("/v1/friends/request", json("name",name)); }
	/**
	 * Only the four listed operations are sent. The document is copied, so later edits by the
	 * caller do not change the request. The account is checked before and after the call, and
	 * "finish" forces a sync so new coins appear.
	 */
	public static CompletableFuture<JsonObject> arcade(String operation, JsonObject document) {
		if (!Set.of("session","runs","checkpoint","finish").contains(operation)) return CompletableFuture.failedFuture(new IllegalArgumentException("Unknown arcade request"));
		UUID account = identity; JsonObject snapshot = document == null ? null : document.deepCopy();
		return CompletableFuture.supplyAsync(() -> { try { if (account == null || !Objects.equals(account, identity) || !connected()) throw new IOException("Sign in to earn coins."); JsonObject response = call("/v1/arcade/" + operation, snapshot); if (!Objects.equals(account, identity)) throw new IOException("Account changed."); if (operation.equals("finish")) nextPoll = 0; return response; } catch (Exception error) { throw new CompletionException(error); } }, IO);
	}
	/**
	 * The 65536-byte UTF-8 limit is checked on IO before the request is sent.
	 */
	public static CompletableFuture<JsonObject> shareProfile(JsonObject document) {
		JsonObject snapshot = document.deepCopy();
		return CompletableFuture.supplyAsync(() -> { try { if (snapshot.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8).length > 65536) throw new IOException("Profile exceeds 64 KiB"); JsonObject request = new JsonObject(); request.add("document",snapshot); return call("/v1/profiles/share",request); } catch (Exception e) { throw new CompletionException(e); } }, IO);
	}
	/**
	 * The code is stripped and upper-cased first. Accepted forms are 10 characters from A-Z and
	 * 2-7, or "PX-" with four hyphen-joined groups of four. Example: " px-abcd-efgh-ijkl-mn23 "
	 * becomes "PX-ABCD-EFGH-IJKL-MN23".
	 */
	public static CompletableFuture<ProfileTransfer.Document> loadProfile(String code) {
		String normalized = code.strip().toUpperCase(java.util.Locale.ROOT);
		return CompletableFuture.supplyAsync(() -> { try { if (!normalized.matches("(?:[A-Z2-7]{10}|PX-(?:[A-Z2-7]{4}-){3}[A-Z2-7]{4})")) throw new IOException("Enter a valid profile code"); return ProfileTransfer.parse(call("/v1/profiles/" + normalized,null).getAsJsonObject("document").toString()); } catch (Exception e) { throw new CompletionException(e); } }, IO);
	}
	public static void friend(UUID uuid, String action) { action("/v1/friends/action", json("uuid",uuid.toString(),"action",action)); }
	/**
	 * Only the busy field is checked, not actionPending. The result replaces just the receipts in
	 * a new State.
	 */
	public static void transactions() {
		if (busy || !connected()) return;
		busy = true;
		IO.execute(() -> { try {
			JsonObject result = call("/v1/transactions", null);
			ArrayList<Receipt> rows = new ArrayList<>();
			for (JsonElement e : result.getAsJsonArray("transactions")) { JsonObject r = e.getAsJsonObject(); rows.add(new Receipt(r.get("created").getAsLong(),r.get("delta").getAsInt(),r.get("balance").getAsInt(),str(r,"reason"))); }
			State s = state; state = new State(s.uuid(),s.coins(),s.rank(),s.owned(),s.catalog(),s.friends(),s.blocked(),List.copyOf(rows),s.showOnline(),s.showServer()); revision++;
		} catch (Exception e) {
			failed(e);
		} finally { busy = false; }});
	}
	/**
	 * Missing fields get defaults: collection from CosmeticLabels, start and end 0, maximum and
	 * sold 0, remaining -1, available true and an empty reason.
	 */
	private static Offer parseOffer(JsonObject p) { return new Offer(p.has("collection")?str(p,"collection"):eu.velredex.client.cosmetics.CosmeticLabels.collection(str(p,"id")),p.has("saleStart")?p.get("saleStart").getAsLong():0,p.has("saleEnd")?p.get("saleEnd").getAsLong():0,p.has("maxPurchases")?p.get("maxPurchases").getAsInt():0,p.has("soldCount")?p.get("soldCount").getAsInt():0,p.has("remaining")?p.get("remaining").getAsInt():-1,!p.has("available")||p.get("available").getAsBoolean(),p.has("availabilityReason")?str(p,"availabilityReason"):""); }
	/**
	 * Throws when the key is absent, so it is used only for required fields.
	 */
	private static String str(JsonObject o, String key) { return o.get(key).getAsString(); }
	/**
	 * An absent key or a JSON null both become "".
	 */
	private static String optional(JsonObject o, String key) { return o.has(key) && !o.get(key).isJsonNull() ? str(o,key) : ""; }
	/**
	 * Takes alternating keys and values. Booleans and numbers keep their JSON type, and anything
	 * else, such as a UUID, is stored with String.valueOf. Example: json("a",1,"b",true) gives
	 * {"a":1,"b":true}. An odd number of arguments throws ArrayIndexOutOfBoundsException.
	 */
	private static JsonObject json(Object... pairs) { JsonObject o = new JsonObject(); for (int i = 0; i < pairs.length; i += 2) { String k = (String) pairs[i]; Object v = pairs[i+1]; if (v instanceof Boolean b) o.addProperty(k,b); else if (v instanceof Number n) o.addProperty(k,n); else o.addProperty(k,String.valueOf(v)); } return o; }
	private AccountService() {}
}
