/*
 * Sets up client networking once per process: the static flag guards registering the server policy
 * payload type and its receiver, which passes the JSON to ServerPolicy on the client thread. The
 * default server list is seeded on every call, and any failure is logged and ignored so the
 * existing list stays.
 */
package eu.velredex.fabric;

import eu.velredex.bootstrap.DefaultServers;
import eu.velredex.client.network.ServerPolicy;

import java.nio.file.Path;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.class_8710;

import org.slf4j.LoggerFactory;

/** Registers the server policy channel once and seeds the default server list. */
public final class FabricStartup {
    private static boolean initialized;

    public static void prepare(Path gameDirectory) {
        if (!initialized) {
            initialized = true;
            class_8710.class_9154<ServerPolicy.Payload> type = new class_8710.class_9154<>(ServerPolicy.CHANNEL);
            PayloadTypeRegistry.playS2C().register(type, ServerPolicy.CODEC);
            ClientPlayNetworking.registerGlobalReceiver(type, (payload, context) -> context.client()
                .execute(() -> ServerPolicy.receive(payload.json())));
        }
        try {
            DefaultServers.seed(gameDirectory, false);
        } catch (Exception e) {
            LoggerFactory.getLogger("Velredex").warn("Could not add default server; existing server list was kept", e);
        }
    }
}
