/*
 * Tracks the single integrated server that is published to the LAN, optionally shares it over the
 * internet through a relay, and exposes this state through static getters. Each UI-visible change
 * increments revision, so screens poll that counter. Relay results, address scans and
 * server-thread teardown post back to the client thread, and generation tokens discard stale
 * results. tick reconciles the tracked server with the client's current one, while publish and
 * revoke keep an account-bound world advertisement alive with a 30-second heartbeat.
 */
package eu.velredex.client.hosting;

import eu.velredex.client.mixin.HostingConnectionsAccess;
import eu.velredex.client.mixin.HostingServerAccess;
import eu.velredex.client.network.AccountService;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.client.server.LanServerPinger;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.HttpUtil;
import net.minecraft.world.Difficulty;
import net.minecraft.world.level.GameType;

/** Owns LAN publication and the internet relay for one integrated server. */
public final class HostingService {
    /**
     * volatile so that reads of these fields from other threads see the latest value.
     */
    private static volatile IntegratedServer server;
    private static VelredexRelay relay;
    /**
     * An empty domain means no internet sharing, and an empty session means no advertisement is
     * open.
     */
    private static String domain = "", status = "Share your current singleplayer world.", session = "";
    private static List<String> addresses = List.of();
    private static int addressIndex;
    private static volatile int playerLimit;
    /**
     * generation invalidates relay and publish callbacks, and lanGeneration invalidates address
     * scans. heartbeatAt is the nanoTime of the next re-publish.
     */
    private static long generation, lanGeneration, revision, heartbeatAt;
    /**
     * oldCommands keeps the guest-commands setting from before publishing, so stop can restore it.
     */
    private static boolean connecting, stopping, oldCommands, advertised;
    /**
     * The account a session was published under; closeWorld is only sent while that same account
     * is signed in.
     */
    private static UUID advertisementAccount;

    /** Returns the player cap for the tracked server, 0 for any other server. */
    public static int playerLimit(MinecraftServer owner) { return owner == server ? playerLimit : 0; }

    private HostingService() {}
    public static long revision() { return revision; }
    /**
     * A pending stop already counts as inactive.
     */
    public static boolean active() { return server != null && server.isPublished() && !stopping; }
    public static boolean busy() { return connecting || stopping; }
    public static boolean internet() { return !domain.isEmpty(); }
    public static String status() { return status; }
    public static int port() { return active() ? server.getPort() : -1; }
    /** Public address when shared over the internet, otherwise one LAN address at a time. */
    public static String address() { return !domain.isEmpty() ? domain : addresses.isEmpty() ? "" : addresses.get(addressIndex % addresses.size()); }
    public static String world() { return server == null ? "" : server.getWorldData().getLevelName(); }
    /**
     * Switching addresses revokes the advertisement, because it was published with the previous
     * address.
     */
    public static void nextAddress() { if (addresses.size() > 1) { addressIndex = (addressIndex + 1) % addresses.size(); revoke(); revision++; } }
    public static boolean multipleAddresses() { return domain.isEmpty() && addresses.size() > 1; }

    public static void tick(Minecraft mc) {
        // A session from a different account is only forgotten locally, since revoke skips
        // closeWorld when the accounts differ.
        if (!session.isEmpty() && !Objects.equals(advertisementAccount, AccountService.state().uuid())) revoke();
        IntegratedServer current = mc.getSingleplayerServer();
        // Drops a server that was replaced or unpublished. While stopping, stop's own callback
        // clears the state instead.
        if (server != null && (server != current || (!server.isPublished() && !stopping))) {
            stopInternet(); revoke(); server = null; addresses = List.of(); stopping = false;
            status = "Share your current singleplayer world."; generation++; lanGeneration++; revision++;
        }
        // Adopts a server that was published without startLan, with playerLimit left at 0.
        if (server == null && current != null && current.isPublished()) {
            server = current; playerLimit = 0; oldCommands = current.getPlayerList().isAllowCommandsForAllPlayers();
            status = "LAN is open on port " + current.getPort(); generation++; scanAddresses(current); revision++;
        }
        if (active() && advertised && System.nanoTime() >= heartbeatAt) {
            heartbeatAt = System.nanoTime() + 30_000_000_000L;
            publish(null);
        }
    }

    /**
     * A null difficulty leaves the world's difficulty unchanged, and 8 is the player cap.
     */
    public static void startLan(GameType mode, boolean commands) {
        startLan(mode, commands, null, 8);
    }

    /** Publishes LAN and applies the Host world choices in the server's own thread. */
    public static void startLan(GameType mode, boolean commands, Difficulty difficulty, int players) {
        Minecraft mc = Minecraft.getInstance();
        // Ignored while already sharing or while a stop is still running.
        if (active() || stopping) return;
        IntegratedServer current = mc.getSingleplayerServer();
        if (current == null) { status = "Open a singleplayer world first."; revision++; return; }
        try {
            oldCommands = current.getPlayerList().isAllowCommandsForAllPlayers();
            int port = HttpUtil.getAvailablePort();
            if (!current.publishServer(mode, commands, port)) { status = "LAN could not open. Try another port or restart the world."; revision++; return; }
            // Requests are clamped, so 1 becomes 2 and 40 becomes 32.
            playerLimit = Math.clamp(players, 2, 32);
            // Runs on the server thread, and skips a null or locked difficulty.
            current.execute(() -> { if (difficulty != null && !current.getWorldData().isDifficultyLocked()) current.setDifficulty(difficulty, true); });
            server = current; status = "LAN is open on port " + port; generation++; scanAddresses(current); revision++;
        } catch (RuntimeException error) { status = "LAN could not open. Check your multiplayer permissions."; revision++; }
    }
    /**
     * Collects host:port strings for up, non-loopback IPv4 interfaces that WorldAddress.lan
     * accepts, on a daemon thread.
     */
    private static void scanAddresses(IntegratedServer owner) {
        int port = owner.getPort(); long token = ++lanGeneration; Thread worker = new Thread(() -> {
            List<String> found = new ArrayList<>();
            // Any failure while listing interfaces is ignored, and whatever was found is still
            // posted.
            try { for (NetworkInterface nic : Collections.list(NetworkInterface.getNetworkInterfaces())) if (nic.isUp() && !nic.isLoopback())
                for (InetAddress ip : Collections.list(nic.getInetAddresses())) if (ip instanceof Inet4Address && WorldAddress.lan(ip.getHostAddress() + ":" + port)) found.add(ip.getHostAddress() + ":" + port); } catch (Exception ignored) {}
            // Applied only if the same server is still published on the same port, no newer scan
            // has begun and no stop is running.
            Minecraft.getInstance().execute(() -> { if (server == owner && owner.isPublished() && owner.getPort() == port && lanGeneration == token && !stopping) { addresses = List.copyOf(found); addressIndex = 0; revision++; } });
        }, "Velredex LAN addresses"); worker.setDaemon(true); worker.start();
    }

    /** Opens the internet relay when signed in. */
    public static void startInternet() {
        // Allows one relay at a time, and only for an active, idle server.
        if (!active() || busy() || relay != null) return;
        if (!AccountService.connected()) { status = "Sign in to Velredex to share over the internet."; revision++; return; }
        // The token lets stopInternet or a later start discard this relay's callbacks.
        connecting = true; status = "Connecting to Velredex..."; long token = ++generation; revision++;
        relay = new VelredexRelay(server.getPort(), AccountService.relayToken(), value -> Minecraft.getInstance().execute(() -> {
            // Success revokes the old advertisement, which carried the LAN address, and makes the
            // relay domain the address.
            if (token != generation || !active()) return; revoke(); domain = value; connecting = false; status = "Internet sharing is open. Anyone with the address can join."; revision++;
        }), error -> Minecraft.getInstance().execute(() -> {
            if (token != generation) return; relay = null; domain = ""; connecting = false; revoke(); status = error; revision++;
        }));
        relay.start();
    }

    /** Closes only the relay and keeps the LAN world open. */
    public static void stopInternet() {
        // Bumping generation first turns late relay callbacks into no-ops.
        generation++; if (relay != null) relay.close(); relay = null; domain = ""; connecting = false; revoke();
        status = active() ? "Internet sharing stopped. LAN remains open." : "Sharing stopped.";
        revision++;
    }

    /** Stops the LAN pinger/listeners and returns to normal singleplayer. */
    public static void stop() {
        if (server == null || stopping) return;
        // Internet sharing is stopped and pending scans invalidated before the LAN teardown.
        stopInternet(); lanGeneration++; IntegratedServer owner = server; stopping = true;
        status = "Stopping world sharing..."; revision++;
        // On the server thread, it stops the pinger, closes listeners bound to socket addresses,
        // disconnects non-memory connections and resets the published port, game type and commands
        // setting.
        owner.execute(() -> {
            HostingServerAccess access = (HostingServerAccess) owner;
            LanServerPinger pinger = access.pixo$lanPinger();
            if (pinger != null) pinger.interrupt();
            access.pixo$lanPinger(null);
            var listeners = ((HostingConnectionsAccess) owner.getConnection()).pixo$listeners();
            synchronized (listeners) {
                listeners.removeIf(f -> { if (f.channel().localAddress() instanceof InetSocketAddress) { f.channel().close().awaitUninterruptibly(); return true; } return false; });
            }
            var connections = owner.getConnection().getConnections();
            synchronized (connections) { for (var connection : connections) if (!connection.isMemoryConnection()) connection.disconnect(Component.literal("The host stopped sharing this world.")); }
            access.pixo$publishedPort(-1); access.pixo$publishedGameType(null); owner.getPlayerList().setAllowCommandsForAllPlayers(oldCommands);
            // Resends the command trees so players see the restored permissions.
            for (ServerPlayer player : owner.getPlayerList().getPlayers()) owner.getCommands().sendCommands(player);
            // Applies only if the same server is still tracked.
            Minecraft.getInstance().execute(() -> { if (server == owner) { server = null; stopping = false; addresses = List.of(); status = "World sharing stopped."; revision++; } });
        });
    }
    /**
     * The invite is sent from publish's callback, so it only goes out for a live, current session.
     */
    public static void invite(UUID friend) { if (active() && !address().isEmpty() && AccountService.hostingSupported()) publish(() -> AccountService.inviteWorld(session, friend)); }
    /**
     * Reuses one random session id until revoke clears it, and each publish pushes the heartbeat
     * 30 seconds out. after runs only if generation, session and active are unchanged.
     */
    private static void publish(Runnable after) { if (active() && !address().isEmpty() && AccountService.connected() && AccountService.hostingSupported()) { if (session.isEmpty()) { session = UUID.randomUUID().toString(); advertisementAccount = AccountService.state().uuid(); } String id = session; long token = generation; advertised = true; heartbeatAt = System.nanoTime() + 30_000_000_000L; AccountService.publishWorld(id, address(), world(), () -> { if (token == generation && id.equals(session) && active() && after != null) after.run(); }); } }
    /**
     * Always clears the session locally and stops heartbeats.
     */
    private static void revoke() { if (!session.isEmpty() && Objects.equals(advertisementAccount, AccountService.state().uuid())) AccountService.closeWorld(session); session = ""; advertisementAccount = null; advertised = false; }
}
