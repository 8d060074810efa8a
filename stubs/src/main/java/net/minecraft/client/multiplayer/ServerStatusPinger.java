// Stand-in for Minecraft: only what Velredex uses, written from its callers.
package net.minecraft.client.multiplayer;

import net.minecraft.client.multiplayer.resolver.ServerAddress;
import net.minecraft.client.multiplayer.resolver.ServerNameResolver;
import net.minecraft.network.chat.Component;

/**
 * Asks servers for their status. The stand-in resolves the address but speaks no server protocol, so every server
 * ends unreachable, with the reason in its status.
 */
public class ServerStatusPinger {
    private final ServerNameResolver resolver = new ServerNameResolver();

    public void pingServer(ServerData data, Runnable onPersistentDataChange, Runnable onLoaded) {
        data.setState(ServerData.State.PINGING);
        boolean resolved = resolver.resolveAddress(ServerAddress.parseString(data.ip)).isPresent();
        data.setState(ServerData.State.UNREACHABLE);
        data.status = Component.literal(resolved ? "Can't connect to server" : "Can't resolve hostname");
        onLoaded.run();
    }
}
