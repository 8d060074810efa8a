// Stand-in for the maker's account API (sign-in, look, friends, inbox, shop, daily login, arcade, profile codes):
// a plain stand-in written from the mod's calls (AccountService). Billing stays in force: purchases and gifts answer
// unpaid, every account has the plain rank and owns only what the mod gives free.
package eu.velredex.services;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

public final class Accounts implements Service {
    /** An account endpoint: the signed-in account, the request body (null for a GET) and the path → the answer. */
    public interface Route { JsonObject answer(Account me, JsonObject body, String path) throws Exception; }

    /** One player's account. */
    public static final class Account {
        public final UUID uuid;
        public String name;
        final Set<String> owned = new TreeSet<>(Set.of("icon:velredex")), blocks = new TreeSet<>();
        final List<JsonObject> inbox = new ArrayList<>(), transactions = new ArrayList<>();
        final Map<String, Integer> best = new HashMap<>();
        JsonObject look = new JsonObject(), emote, lastReward;
        boolean showOnline = true, showServer, receiveRequests = true, shareIcon, offline;
        String server = "", lastClaimRequest = "";
        long loadoutRevision, seen, lastClaim = -1, claims;
        int coins, streak;

        Account(UUID uuid, String name) {
            this.uuid = uuid; this.name = name;
            for (String slot : List.of("icon", "cape", "wing", "shield", "aura")) look.addProperty(slot, "");
            look.addProperty("capeFlags", 0);
            look.add("chroma", new JsonArray());
            look.add("auraColors", new JsonObject());
        }

        boolean online() { return !offline && System.currentTimeMillis() - seen < 60_000L; }
    }

    private record Challenge(UUID uuid, String name) {}
    private record Grant(Account account, long until) {}
    private record Friendship(UUID from, boolean accepted) {}
    private record Run(UUID owner, String game, long seed) {}
    private record Shared(JsonObject document, long expires) {}

    private static final SecureRandom RANDOM = new SecureRandom();
    private static final String CODE = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567";
    private final Map<String, Route> routes = new LinkedHashMap<>();
    private final Map<UUID, Account> accounts = new LinkedHashMap<>();
    private final Map<String, Challenge> challenges = new HashMap<>();
    private final Map<String, Grant> grants = new HashMap<>();
    private final Map<List<UUID>, Friendship> friendships = new HashMap<>();
    private final Map<String, Run> runs = new HashMap<>();
    private final Map<String, Shared> shared = new HashMap<>();
    private final JsonArray catalog = new JsonArray();
    private Session session;

    @Override
    public Map<String, String> start(Services services) {
        session = services.get(Session.class);
        route("/v1/sync", (me, body, path) -> sync(me, body));
        route("/v1/loadout", (me, body, path) -> loadout(me, body));
        route("/v1/outfit", (me, body, path) -> outfit(me, body));
        route("/v1/purchase", (me, body, path) -> unpaid(body));
        route("/v1/gift", (me, body, path) -> unpaid(body));
        route("/v1/daily/claim", (me, body, path) -> claim(me, body));
        route("/v1/emote", (me, body, path) -> emote(me, body));
        route("/v1/arcade/runs", (me, body, path) -> newRun(me, body));
        route("/v1/arcade/checkpoint", (me, body, path) -> { runOf(me, body); return json("ticks", body.get("ticks").getAsInt()); });
        route("/v1/arcade/finish", (me, body, path) -> finish(me, body));
        route("/v1/friends", (me, body, path) -> friends(me));
        route("/v1/friends/request", (me, body, path) -> request(me, body.get("name").getAsString()));
        route("/v1/friends/action", (me, body, path) -> friendAction(me, UUID.fromString(body.get("uuid").getAsString()), body.get("action").getAsString()));
        route("/v1/privacy", (me, body, path) -> privacy(me, body));
        route("/v1/inbox/read", (me, body, path) -> { notice(me, body).addProperty("read", true); return state(me); });
        route("/v1/inbox/action", (me, body, path) -> inboxAction(me, body));
        route("/v1/transactions", (me, body, path) -> { JsonArray rows = new JsonArray(); me.transactions.reversed().forEach(rows::add); return json("transactions", rows); });
        route("/v1/profiles/share", (me, body, path) -> share(body.getAsJsonObject("document")));
        route("/v1/profiles/", (me, body, path) -> profile(path.substring("/v1/profiles/".length())));
        route("/v1/offline", (me, body, path) -> { me.offline = true; return new JsonObject(); });
        services.http().createContext("/v1/", exchange -> Services.answer(exchange, () -> handle(exchange)));
        return Map.of("velredex.account.url", services.origin());
    }

    /** Adds an account endpoint (a path, or a prefix ending in "/"). */
    public synchronized void route(String path, Route route) { routes.put(path, route); }

    /** Lists a product in the catalogue at a price in coins. */
    public synchronized void offer(String id, String name, String kind, int price) {
        catalog.add(json("id", id, "name", name, "kind", kind, "parent", "", "price", price, "shop", 1, "admin_only", 0));
    }

    /** The account signed in with this bearer token, or null. */
    public synchronized Account account(String token) {
        Grant grant = grants.get(token);
        return grant == null || grant.until() < System.currentTimeMillis() ? null : grant.account();
    }

    /** The account of this player if it is an accepted friend of me, else null. */
    public synchronized Account friend(Account me, UUID other) {
        Friendship friendship = friendships.get(pair(me.uuid, other));
        return friendship != null && friendship.accepted() ? accounts.get(other) : null;
    }

    private synchronized JsonObject handle(HttpExchange exchange) throws Exception {
        String path = exchange.getRequestURI().getPath();
        JsonObject body = exchange.getRequestMethod().equals("POST") ? Services.body(exchange) : null;
        if (path.equals("/v1/auth/challenge")) {
            String serverId = HexFormat.of().formatHex(RANDOM.generateSeed(16));
            challenges.put(serverId, new Challenge(UUID.fromString(body.get("uuid").getAsString()), body.get("name").getAsString()));
            return json("serverId", serverId);
        }
        if (path.equals("/v1/auth/verify")) return verify(body.get("serverId").getAsString());
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        Account me = header == null ? null : account(header.replaceFirst("^Bearer ", ""));
        if (me == null) throw new Services.Failure(401, "Sign in again");
        Route route = routes.get(path);
        if (route == null) route = routes.get(path.substring(0, path.lastIndexOf('/') + 1));
        if (route == null) throw new Services.Failure(404, "Unknown request " + path);
        return route.answer(me, body, path);
    }

    /** A token only for a challenge whose account joined its server id at the session server. */
    private JsonObject verify(String serverId) {
        Challenge challenge = challenges.remove(serverId);
        if (challenge == null || !challenge.uuid().equals(session.hasJoined(serverId))) throw new Services.Failure(403, "Sign-in not confirmed by the session server");
        Account account = accounts.computeIfAbsent(challenge.uuid(), id -> new Account(id, challenge.name()));
        account.name = challenge.name();
        String token = HexFormat.of().formatHex(RANDOM.generateSeed(24));
        grants.put(token, new Grant(account, System.currentTimeMillis() + 3_600_000L));
        return json("token", token, "expiresIn", 3600);
    }

    /** What every change answers: the account, the catalogue, the inbox and the service's flags. */
    private JsonObject state(Account me) {
        JsonArray owned = new JsonArray(), inbox = new JsonArray();
        me.owned.forEach(owned::add);
        me.inbox.reversed().forEach(inbox::add);
        long day = System.currentTimeMillis() / 86_400_000L;
        JsonObject daily = json("streak", me.lastClaim >= day - 1 ? me.streak : 0, "amount", 0, "nextClaim", me.lastClaim == day ? (day + 1) * 86_400L : 0, "cape", "");
        JsonObject account = json("uuid", me.uuid, "coins", me.coins, "rank", "normal", "showOnline", me.showOnline, "showServer", me.showServer,
                "receiveRequests", me.receiveRequests, "shareIcon", me.shareIcon, "loadoutRevision", me.loadoutRevision);
        account.add("owned", owned);
        account.add("daily", daily);
        account.add("look", me.look.deepCopy());
        JsonObject state = json("serverTime", System.currentTimeMillis(), "purchaseQuotes", true, "gifting", true, "inboxSupported", true,
                "hostingSupported", routes.keySet().stream().anyMatch(path -> path.startsWith("/v1/hosting/")));
        state.add("me", account);
        state.add("catalog", catalog.deepCopy());
        state.add("inbox", inbox);
        return state;
    }

    private JsonObject sync(Account me, JsonObject body) throws Exception {
        me.seen = System.currentTimeMillis();
        me.offline = false;
        me.server = body.get("server").getAsString();
        JsonObject answer = state(me);
        friends(me).entrySet().forEach(e -> answer.add(e.getKey(), e.getValue()));
        JsonArray players = new JsonArray();
        for (JsonElement id : body.getAsJsonArray("players")) {
            Account player = accounts.get(UUID.fromString(id.getAsString()));
            if (player == null || players.size() >= 200) continue;
            JsonObject row = player.look.deepCopy();
            row.addProperty("uuid", player.uuid.toString());
            row.addProperty("name", player.name);
            row.addProperty("rank", "normal");
            if (player.emote != null && player.emote.get("ends").getAsLong() > me.seen) row.add("emote", player.emote);
            players.add(row);
        }
        answer.add("players", players);
        answer.remove("serverTime");
        String revision = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(answer.toString().getBytes(StandardCharsets.UTF_8)), 0, 8);
        if (revision.equals(body.get("revision").getAsString())) return json("revision", revision, "unchanged", true, "serverTime", me.seen);
        answer.addProperty("revision", revision);
        answer.addProperty("serverTime", me.seen);
        return answer;
    }

    private JsonObject loadout(Account me, JsonObject body) {
        if (body.get("expectedRevision").getAsLong() != me.loadoutRevision) throw new Services.Failure(409, "Your look changed on another device");
        JsonObject look = new JsonObject();
        for (String slot : List.of("icon", "cape", "wing", "shield", "aura")) {
            String item = body.has(slot) ? body.get(slot).getAsString() : "";
            if (!item.isEmpty() && !me.owned.contains(item)) throw new Services.Failure(403, "Not owned: " + item);
            look.addProperty(slot, item);
        }
        for (JsonElement item : body.getAsJsonArray("chroma"))
            if (!me.owned.contains(item.getAsString())) throw new Services.Failure(403, "Not owned: " + item.getAsString());
        look.addProperty("capeFlags", body.get("capeFlags").getAsInt());
        look.add("chroma", body.get("chroma"));
        look.add("auraColors", body.get("auraColors"));
        me.look = look;
        me.shareIcon = body.get("shareIcon").getAsBoolean();
        me.loadoutRevision++;
        return state(me);
    }

    /** Puts on a bundle the account owns: each member in its slot. */
    private JsonObject outfit(Account me, JsonObject body) {
        String item = body.get("item").getAsString();
        if (body.get("expectedRevision").getAsLong() != me.loadoutRevision) throw new Services.Failure(409, "Your look changed on another device");
        if (!me.owned.contains(item)) throw new Services.Failure(403, "Not owned: " + item);
        for (JsonElement product : catalog)
            if (product.getAsJsonObject().get("id").getAsString().equals(item) && product.getAsJsonObject().has("members"))
                for (JsonElement member : product.getAsJsonObject().getAsJsonArray("members"))
                    me.look.addProperty(member.getAsString().substring(0, member.getAsString().indexOf(':')), member.getAsString());
        me.loadoutRevision++;
        return state(me);
    }

    private JsonObject unpaid(JsonObject body) {
        String item = body.get("item").getAsString();
        for (JsonElement product : catalog)
            if (product.getAsJsonObject().get("id").getAsString().equals(item)) throw new Services.Failure(402, "Purchase refused: unpaid");
        throw new Services.Failure(404, "Unknown item " + item);
    }

    /** One claim a UTC day; the streak counts days in a row. Coins come only from a payment, so the reward is none. */
    private JsonObject claim(Account me, JsonObject body) {
        String request = body.get("requestId").getAsString();
        if (request.equals(me.lastClaimRequest)) return answerClaim(me);
        long day = System.currentTimeMillis() / 86_400_000L;
        if (me.lastClaim == day) throw new Services.Failure(409, "Daily reward already collected today");
        me.streak = me.lastClaim == day - 1 ? me.streak + 1 : 1;
        me.lastClaim = day;
        me.lastClaimRequest = request;
        me.lastReward = json("id", ++me.claims, "coins", 0, "streak", me.streak, "cape", false, "newCape", false);
        me.transactions.add(json("created", System.currentTimeMillis() / 1000L, "delta", 0, "balance", me.coins, "reason", "Daily login, day " + me.streak));
        return answerClaim(me);
    }

    private JsonObject answerClaim(Account me) {
        JsonObject answer = state(me);
        answer.add("reward", me.lastReward);
        return answer;
    }

    /** Starts or renews (same instance) an emote the account owns, for 30 s; "" stops it. */
    private JsonObject emote(Account me, JsonObject body) {
        String item = body.get("item").getAsString(), instance = body.get("instance").getAsString();
        long now = System.currentTimeMillis();
        if (item.isEmpty()) me.emote = null;
        else if (!me.owned.contains(item)) throw new Services.Failure(403, "Not owned: " + item);
        else me.emote = json("item", item, "instance", instance, "started", me.emote != null && me.emote.get("instance").getAsString().equals(instance) ? me.emote.get("started").getAsLong() : now, "ends", now + 30_000L);
        JsonObject answer = json("serverTime", now);
        answer.add("emote", me.emote);
        return answer;
    }

    private JsonObject newRun(Account me, JsonObject body) {
        String game = body.get("game").getAsString(), id = UUID.randomUUID().toString();
        if (!game.equals("flappy") && !game.equals("snake")) throw new Services.Failure(400, "Unknown game");
        runs.put(id, new Run(me.uuid, game, RANDOM.nextInt(1, Integer.MAX_VALUE)));
        return json("proofVersion", 2, "id", id, "best", me.best.getOrDefault(game, 0), "seed", runs.get(id).seed());
    }

    private Run runOf(Account me, JsonObject body) {
        Run run = runs.get(body.get("id").getAsString());
        if (run == null || !run.owner().equals(me.uuid)) throw new Services.Failure(404, "Unknown run");
        return run;
    }

    /** Scores the run by playing its inputs again in the game's own engine (its proof); records earn no coins here. */
    private JsonObject finish(Account me, JsonObject body) throws Exception {
        Run run = runOf(me, body);
        Class<?> engine;
        try { engine = Class.forName("eu.velredex.client.ui.ArcadeSimulation"); } catch (ClassNotFoundException missing) { throw new Services.Failure(503, "Arcade check unavailable: the mod jar is not on the class path"); }
        Object replay = engine.getConstructor(String.class, long.class).newInstance(run.game(), run.seed());
        Method input = engine.getMethod("input", String.class), step = engine.getMethod("step");
        JsonArray inputs = body.getAsJsonArray("inputs");
        for (int tick = 0, next = 0; tick < body.get("ticks").getAsInt(); tick++) {
            for (; next < inputs.size() && inputs.get(next).getAsJsonArray().get(0).getAsInt() == tick; next++) input.invoke(replay, inputs.get(next).getAsJsonArray().get(1).getAsString());
            step.invoke(replay);
        }
        runs.remove(body.get("id").getAsString());
        int score = engine.getField("score").getInt(replay), best = me.best.getOrDefault(run.game(), 0);
        me.best.put(run.game(), Math.max(best, score));
        return json("best", Math.max(best, score), "coins", 0, "score", score, "newRecord", score > best);
    }

    private static List<UUID> pair(UUID a, UUID b) { return a.compareTo(b) < 0 ? List.of(a, b) : List.of(b, a); }

    private JsonObject friends(Account me) {
        JsonArray friends = new JsonArray(), blocks = new JsonArray();
        friendships.forEach((pair, friendship) -> {
            if (!pair.contains(me.uuid)) return;
            Account other = accounts.get(pair.get(0).equals(me.uuid) ? pair.get(1) : pair.get(0));
            boolean online = friendship.accepted() && other.showOnline && other.online();
            friends.add(json("uuid", other.uuid, "name", other.name, "accepted", friendship.accepted(), "incoming", !friendship.from().equals(me.uuid),
                    "online", online, "lastSeen", friendship.accepted() && other.showOnline ? other.seen / 1000L : 0, "server", online && other.showServer ? other.server : ""));
        });
        for (String blocked : me.blocks) blocks.add(json("uuid", blocked, "name", accounts.get(UUID.fromString(blocked)).name));
        JsonObject answer = new JsonObject();
        answer.add("friends", friends);
        answer.add("blocks", blocks);
        return answer;
    }

    /** A request by name; a request to someone who asked first accepts theirs. The other gets an inbox notice. */
    private JsonObject request(Account me, String name) {
        Account other = accounts.values().stream().filter(a -> a.name.equalsIgnoreCase(name.strip())).findFirst().orElseThrow(() -> new Services.Failure(404, "No Velredex player named " + name.strip()));
        if (other == me) throw new Services.Failure(400, "You can't add yourself");
        if (me.blocks.contains(other.uuid.toString()) || other.blocks.contains(me.uuid.toString()) || !other.receiveRequests) throw new Services.Failure(403, other.name + " is not accepting friend requests");
        Friendship friendship = friendships.get(pair(me.uuid, other.uuid));
        if (friendship != null && !friendship.accepted() && friendship.from().equals(other.uuid)) return friendAction(me, other.uuid, "accept");
        if (friendship != null) throw new Services.Failure(409, friendship.accepted() ? "Already friends" : "Request already sent");
        friendships.put(pair(me.uuid, other.uuid), new Friendship(me.uuid, false));
        other.inbox.add(json("id", UUID.randomUUID(), "type", "friend_request", "title", "Friend request", "body", me.name + " sent you a Velredex friend request.",
                "created", System.currentTimeMillis() / 1000L, "read", false, "sender", me.uuid, "senderName", me.name, "state", "delivered"));
        return state(me);
    }

    private JsonObject friendAction(Account me, UUID other, String action) {
        List<UUID> pair = pair(me.uuid, other);
        Friendship friendship = friendships.get(pair);
        switch (action) {
            case "accept" -> {
                if (friendship == null || friendship.accepted() || friendship.from().equals(me.uuid)) throw new Services.Failure(409, "No friend request to accept");
                friendships.put(pair, new Friendship(friendship.from(), true));
            }
            case "remove" -> friendships.remove(pair);
            case "block" -> {
                if (!accounts.containsKey(other)) throw new Services.Failure(404, "Unknown player");
                friendships.remove(pair);
                me.blocks.add(other.toString());
            }
            case "unblock" -> me.blocks.remove(other.toString());
            default -> throw new Services.Failure(400, "Unknown action " + action);
        }
        return state(me);
    }

    private JsonObject privacy(Account me, JsonObject body) {
        me.showOnline = body.get("showOnline").getAsBoolean();
        me.showServer = body.get("showServer").getAsBoolean();
        if (body.has("receiveRequests")) me.receiveRequests = body.get("receiveRequests").getAsBoolean();
        return state(me);
    }

    private static JsonObject notice(Account me, JsonObject body) {
        String id = body.get("id").getAsString();
        return me.inbox.stream().filter(n -> n.get("id").getAsString().equals(id)).findFirst().orElseThrow(() -> new Services.Failure(404, "Unknown message"));
    }

    /** Deletes a message; accept and reject answer only pending ones (gifts, which unpaid never sends). */
    private JsonObject inboxAction(Account me, JsonObject body) {
        JsonObject notice = notice(me, body);
        boolean pending = notice.get("state").getAsString().equals("pending");
        switch (body.get("action").getAsString()) {
            case "delete" -> { if (pending) throw new Services.Failure(409, "Accept or decline it first"); me.inbox.remove(notice); }
            case "accept", "reject" -> { if (!pending) throw new Services.Failure(409, "Nothing to answer"); }
            default -> throw new Services.Failure(400, "Unknown action");
        }
        return state(me);
    }

    /** Keeps the document for 7 days under a new 10-letter code. */
    private JsonObject share(JsonObject document) {
        if (document == null || document.toString().getBytes(StandardCharsets.UTF_8).length > 65_536) throw new Services.Failure(413, "Profile exceeds server size limit");
        StringBuilder code = new StringBuilder();
        while (code.isEmpty() || shared.containsKey(code.toString())) {
            code.setLength(0);
            for (int i = 0; i < 10; i++) code.append(CODE.charAt(RANDOM.nextInt(CODE.length())));
        }
        long expires = System.currentTimeMillis() / 1000L + 7 * 86_400L;
        shared.put(code.toString(), new Shared(document.deepCopy(), expires));
        return json("code", code.toString(), "expires", expires);
    }

    private JsonObject profile(String code) {
        Shared document = shared.get(code);
        if (document == null || document.expires() < System.currentTimeMillis() / 1000L) throw new Services.Failure(404, "Profile code not found or expired");
        JsonObject answer = new JsonObject();
        answer.add("document", document.document().deepCopy());
        return answer;
    }

    /** A JSON object from name, value pairs (numbers and booleans as such, everything else as text). */
    static JsonObject json(Object... pairs) {
        JsonObject object = new JsonObject();
        for (int i = 0; i < pairs.length; i += 2) {
            if (pairs[i + 1] instanceof Number n) object.addProperty((String) pairs[i], n);
            else if (pairs[i + 1] instanceof Boolean b) object.addProperty((String) pairs[i], b);
            else if (pairs[i + 1] instanceof JsonElement e) object.add((String) pairs[i], e);
            else object.addProperty((String) pairs[i], String.valueOf(pairs[i + 1]));
        }
        return object;
    }
}
