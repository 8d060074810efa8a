/*
 * Gives mod code write access to the integrated server's published port, LAN pinger and published
 * game type, plus read access to the pinger, so the LAN publishing state can be set from outside
 * the server.
 */
package eu.velredex.client.mixin;

import net.minecraft.client.server.IntegratedServer;
import net.minecraft.client.server.LanServerPinger;
import net.minecraft.world.level.GameType;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(IntegratedServer.class)
public interface HostingServerAccess {
    @Accessor("publishedPort")
    void pixo$publishedPort(int port);

    @Accessor("lanPinger")
    LanServerPinger pixo$lanPinger();

    @Accessor("lanPinger")
    void pixo$lanPinger(LanServerPinger pinger);

    @Accessor("publishedGameType")
    void pixo$publishedGameType(GameType gameType);
}
