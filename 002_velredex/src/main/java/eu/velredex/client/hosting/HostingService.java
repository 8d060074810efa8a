/*
 * Tracks the singleplayer world shared over LAN and, optionally, over the internet through a
 * VelredexRelay, keeping all state in static fields. tick adopts a server published elsewhere,
 * tears state down once the tracked server is left or unpublished, and resends the world
 * advertisement on each heartbeat. startLan, startInternet, stopInternet and stop change the
 * sharing state. Work on other threads (the address scan, relay callbacks and the server-thread
 * unpublish) posts its results back through Minecraft.execute. The generation and lanGeneration
 * counters are captured as tokens so late callbacks from an earlier share are dropped, and
 * revision grows with each change the getters expose.
 */
package eu.velredex.client.hosting;

import eu.velredex.client.network.AccountService;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.HttpUtil;
import net.minecraft.world.Difficulty;
import net.minecraft.world.level.GameType;

public final class HostingService {

    /**
     * Null while nothing is shared; set by tick or startLan and cleared once the server is left or
     * stop finishes.
     */
    private static volatile IntegratedServer server;
    private static VelredexRelay relay;
    private static String domain = "";
    private static String status = "Share your current singleplayer world.";
    private static String session = "";
    private static List<String> addresses = List.of();
    private static int addressIndex;
    private static volatile int playerLimit;
    /**
     * generation invalidates relay and advertisement callbacks, and lanGeneration invalidates
     * address scans. revision counts visible changes, and heartbeatAt is the System.nanoTime
     * deadline for the next advertisement.
     */
    private static long generation, lanGeneration, revision, heartbeatAt;
    /**
     * 30 seconds in nanoseconds, the gap between advertisement refreshes.
     */
    private static final long HEARTBEAT = 30_000_000_000L;
    /**
     * oldCommands holds the server's commands-for-others setting from before sharing, which stop
     * restores; advertised is true from a publish until revoke.
     */
    private static boolean connecting, stopping, oldCommands, advertised;
    private static UUID advertisementAccount;

    /**
     * Gives the chosen limit only for the tracked server and 0 for any other; a server adopted in
     * tick also gets 0, since no limit was chosen.
     */
    public static int playerLimit(MinecraftServer owner) {
        return owner == server ? playerLimit : 0;
    }

    public static long revision() { return revision; }

    public static boolean active() { return server != null && server.isPublished() && !stopping; }

    public static boolean busy() { return connecting || stopping; }

    public static boolean internet() { return !domain.isEmpty(); }

    public static String status() { return status; }

    public static int port() { return active() ? server.getPort() : -1; }

    public static String address() {
        // The relay domain wins over LAN addresses. The modulo keeps the index in range: index 2
        // with three addresses gives the third, and a shorter list wraps the index instead of
        // failing.
        return !domain.isEmpty() ? domain : addresses.isEmpty() ? "" : addresses.get(addressIndex % addresses.size());
    }

    public static String world() {
        return server == null ? "" : server.getWorldData().getLevelName();
    }

    public static void nextAddress() {
        if (addresses.size() > 1) {
            addressIndex = (addressIndex + 1) % addresses.size();
            // The shown address changes, so the old advertisement is closed; advertised turns
            // false, so heartbeats stop until the next invite publishes again.
            revoke();
            revision++;
        }
    }

    public static boolean multipleAddresses() {
        return domain.isEmpty() && addresses.size() > 1;
    }

    public static void tick(Minecraft mc) {
        // When the signed-in account differs from the advertising one, revoke only clears the
        // session locally, since closeWorld is limited to the owning account.
        if (!session.isEmpty() && !Objects.equals(advertisementAccount, AccountService.state().uuid())) revoke();
        IntegratedServer current = mc.getSingleplayerServer();
        // Tears down when the player switched worlds or the server was unpublished by other means;
        // while stopping, stop's own callback does the cleanup instead.
        if (server != null && (server != current || !server.isPublished() && !stopping)) {
            stopInternet();
            revoke();
            server = null;
            addresses = List.of();
            stopping = false;
            status = "Share your current singleplayer world.";
            // Both counters move so pending relay, advertisement and scan callbacks for the old
            // server are ignored.
            generation++;
            lanGeneration++;
            revision++;
        }
        // Adopts a world published without startLan, so no player limit was chosen.
        if (server == null && current != null && current.isPublished()) {
            server = current;
            playerLimit = 0;
            oldCommands = current.commandsAllowedForOtherPlayers();
            status = "LAN is open on port " + current.getPort();
            generation++;
            scanAddresses(current);
            revision++;
        }
        // Refreshes an existing advertisement every 30 seconds while the world stays shared.
        if (active() && advertised && System.nanoTime() >= heartbeatAt) {
            heartbeatAt = System.nanoTime() + HEARTBEAT;
            publish(null);
        }
    }

    public static void startLan(GameType mode, boolean commands) {
        startLan(mode, commands, null, 8);
    }

    public static void startLan(GameType mode, boolean commands, Difficulty difficulty, int players) {
        Minecraft mc = Minecraft.getInstance();
        // Only one share at a time, and a stop still in progress blocks a new start.
        if (active() || stopping) return;
        IntegratedServer current = mc.getSingleplayerServer();
        if (current == null) {
            status = "Open a singleplayer world first.";
            revision++;
            return;
        }
        try {
            // Captured before publishing so stop can restore it after publishServer applies the
            // commands flag.
            oldCommands = current.commandsAllowedForOtherPlayers();
            int port = HttpUtil.getAvailablePort();
            if (!current.publishServer(MinecraftServer.MultiplayerScope.LAN, mode, commands, port)) {
                status = "LAN could not open. Try another port or restart the world.";
                revision++;
                return;
            }
            // Keeps the limit within 2 to 32: the default 8 stays 8, 1 becomes 2 and 50 becomes
            // 32.
            playerLimit = Math.clamp(players, 2, 32);
            // Difficulty changes on the server thread, only when the world has not locked it; null
            // keeps the current one.
            current.execute(() -> {
                if (difficulty != null && !current.getWorldData().isDifficultyLocked()) {
                    current.setDifficulty(difficulty, true);
                }
            });
            server = current;
            status = "LAN is open on port " + port;
            generation++;
            scanAddresses(current);
            revision++;
        } catch (RuntimeException error) {
            status = "LAN could not open. Check your multiplayer permissions.";
            revision++;
        }
    }

    private static void scanAddresses(IntegratedServer owner) {
        int port = owner.getPort();
        // Taking a new token makes the result of any older scan stale.
        long token = ++lanGeneration;
        Thread worker = new Thread(() -> {
            List<String> found = new ArrayList<>();
            try {
                for (NetworkInterface network : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                    if (!network.isUp() || network.isLoopback()) continue;
                    for (InetAddress ip : Collections.list(network.getInetAddresses())) {
                        // Only IPv4 addresses that WorldAddress.lan accepts are kept.
                        if (ip instanceof Inet4Address && WorldAddress.lan(ip.getHostAddress() + ":" + port)) {
                            found.add(ip.getHostAddress() + ":" + port);
                        }
                    }
                }
            } catch (Exception ignored) {}
            Minecraft.getInstance().execute(() -> {
                // Results apply on the client thread only if the same server is still published on
                // the same port and no newer scan or stop has begun.
                if (server != owner || !owner.isPublished() || owner.getPort() != port
                        || lanGeneration != token || stopping) return;
                addresses = List.copyOf(found);
                addressIndex = 0;
                revision++;
            });
        }, "Velredex LAN addresses");
        worker.setDaemon(true);
        worker.start();
    }

    public static void startInternet() {
        // A non-null relay means an earlier relay is still open.
        if (!active() || busy() || relay != null) return;
        if (!AccountService.connected()) {
            status = "Sign in to Velredex to share over the internet.";
            revision++;
            return;
        }
        connecting = true;
        status = "Connecting to Velredex...";
        long token = ++generation;
        revision++;
        relay = new VelredexRelay(server.getPort(), AccountService.relayToken(),
                value -> Minecraft.getInstance().execute(() -> {
                    // Dropped if sharing was stopped or restarted, or LAN closed, before the relay
                    // answered.
                    if (token != generation || !active()) return;
                    // Any advertisement of the LAN address is closed, because address now returns
                    // the domain.
                    revoke();
                    domain = value;
                    connecting = false;
                    status = "Internet sharing is open. Anyone with the address can join.";
                    revision++;
                }),
                error -> Minecraft.getInstance().execute(() -> {
                    // An error clears the relay even if LAN already closed, as long as no stop or
                    // teardown came after this start.
                    if (token != generation) return;
                    relay = null;
                    domain = "";
                    connecting = false;
                    revoke();
                    status = error;
                    revision++;
                }));
        relay.start();
    }

    public static void stopInternet() {
        // Bumping first turns any later callback from the closed relay or a pending advertisement
        // into a no-op.
        generation++;
        if (relay != null) relay.close();
        relay = null;
        domain = "";
        connecting = false;
        revoke();
        status = active() ? "Internet sharing stopped. LAN remains open." : "Sharing stopped.";
        revision++;
    }

    public static void stop() {
        if (server == null || stopping) return;
        stopInternet();
        // Drops the result of an address scan still running.
        lanGeneration++;
        IntegratedServer owner = server;
        stopping = true;
        status = "Stopping world sharing...";
        revision++;
        // Unpublishing runs on the server thread; the state is then cleared back on the client
        // thread, which is skipped if tick already replaced or cleared the server.
        owner.execute(() -> {
            owner.unpublishServer();
            owner.setCommandsAllowedForOtherPlayers(oldCommands);
            Minecraft.getInstance().execute(() -> {
                if (server != owner) return;
                server = null;
                stopping = false;
                addresses = List.of();
                status = "World sharing stopped.";
                revision++;
            });
        });
    }

    public static void invite(UUID friend) {
        // Publishes or refreshes the advertisement, and the invite is sent only from the publish
        // callback.
        if (active() && !address().isEmpty() && AccountService.hostingSupported()) publish(() -> AccountService.inviteWorld(session, friend));
    }

    private static void publish(Runnable after) {
        if (!active() || address().isEmpty() || !AccountService.connected() || !AccountService.hostingSupported()) return;
        // A session id is made once per advertisement and tied to the current account, so revoke
        // and tick can tell when the account changed.
        if (session.isEmpty()) {
            session = UUID.randomUUID().toString();
            advertisementAccount = AccountService.state().uuid();
        }
        String id = session;
        // The follow-up is skipped if sharing stopped, the session was revoked or internet sharing
        // changed in the meantime.
        long token = generation;
        advertised = true;
        heartbeatAt = System.nanoTime() + HEARTBEAT;
        AccountService.publishWorld(id, address(), world(), () -> {
            if (token == generation && id.equals(session) && active() && after != null) after.run();
        });
    }

    private static void revoke() {
        // closeWorld is called only for the account that published, while the session fields are
        // cleared either way.
        if (!session.isEmpty() && Objects.equals(advertisementAccount, AccountService.state().uuid())) AccountService.closeWorld(session);
        session = "";
        advertisementAccount = null;
        advertised = false;
    }

    private HostingService() {}
}
