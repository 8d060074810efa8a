/*
 * Registers Fabric payload types, packet receivers and connection events on the first call to
 * prepare only, then seeds the default servers on every call. A server-policy payload is
 * clientbound only and its JSON goes to ServerPolicy; five presence channels work in both
 * directions with receivers on client and server. Joins and disconnects are reported to
 * ClientPresence.
 */
package eu.velredex.fabric;

import eu.velredex.bootstrap.DefaultServers;
import eu.velredex.client.network.ClientPresence;
import eu.velredex.client.network.ServerPolicy;

import java.nio.file.Path;
import java.util.List;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

import org.slf4j.LoggerFactory;

public final class FabricStartup {
    /**
     * Set before registering, so later prepare calls skip registration and only reseed servers.
     */
    private static boolean initialized;

    public static void prepare(Path data) {
        if (!initialized) {
            initialized = true;
            var type = new CustomPacketPayload.Type<ServerPolicy.Payload>(ServerPolicy.CHANNEL);
            PayloadTypeRegistry.clientboundPlay().register(type, ServerPolicy.CODEC);
            // Only the payload's JSON string reaches ServerPolicy, scheduled through the client's
            // execute.
            ClientPlayNetworking.registerGlobalReceiver(type, (payload, context) ->
                    context.client().execute(() -> ServerPolicy.receive(payload.json())));
            // Each presence id uses one codec for both directions, so the same channel carries
            // traffic each way.
            for (Identifier id : List.of(ClientPresence.CHANNEL, ClientPresence.CAPE_CHANNEL, ClientPresence.ICON_CHANNEL,
                    ClientPresence.LOCKER_CHANNEL, ClientPresence.LOCKER_V2_CHANNEL)) {
                var presence = new CustomPacketPayload.Type<CustomPacketPayload>(id);
                PayloadTypeRegistry.clientboundPlay().register(presence, ClientPresence.codec(id));
                PayloadTypeRegistry.serverboundPlay().register(presence, ClientPresence.codec(id));
                ClientPlayNetworking.registerGlobalReceiver(presence, (payload, context) -> ClientPresence.receiveClient(payload));
                ServerPlayNetworking.registerGlobalReceiver(presence, (payload, context) -> ClientPresence.receiveServer(payload, context.player()));
            }
            ClientPlayConnectionEvents.JOIN.register((handler, sender, client) -> ClientPresence.join());
            ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> client.execute(ClientPresence::disconnect));
            // On the server, the disconnecting player is passed to ClientPresence.leave.
            ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> ClientPresence.leave(handler.getPlayer()));
        }
        // Any seeding failure is logged as a warning and does not stop startup.
        try { DefaultServers.seed(data, false); }
        catch (Exception error) { LoggerFactory.getLogger("Velredex").warn("Could not add default server; existing server list was kept", error); }
    }
}
