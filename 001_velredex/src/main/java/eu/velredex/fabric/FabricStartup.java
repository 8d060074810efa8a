package eu.velredex.fabric;

import eu.velredex.bootstrap.DefaultServers;
import eu.velredex.client.network.ServerPolicy;

import java.nio.file.Path;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

import org.slf4j.LoggerFactory;

public final class FabricStartup {
    private static boolean initialized;

    public static void prepare(Path data) {
        if (!initialized) {
            initialized = true;
            var type = new CustomPacketPayload.Type<ServerPolicy.Payload>(ServerPolicy.CHANNEL);
            PayloadTypeRegistry.clientboundPlay().register(type, ServerPolicy.CODEC);
            ClientPlayNetworking.registerGlobalReceiver(type, (payload, context) ->
                    context.client().execute(() -> ServerPolicy.receive(payload.json())));
        }
        try { DefaultServers.seed(data, false); }
        catch (Exception error) { LoggerFactory.getLogger("Velredex").warn("Could not add default server; existing server list was kept", error); }
    }
}
