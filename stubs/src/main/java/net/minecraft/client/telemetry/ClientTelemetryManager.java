// Stand-in for Minecraft: only what Velredex uses, written from its callers.
package net.minecraft.client.telemetry;

import com.mojang.authlib.minecraft.UserApiService;

import net.minecraft.client.Minecraft;
import net.minecraft.client.User;

/** Telemetry for one account session; nothing is sent here. */
public class ClientTelemetryManager {
    private final User user;
    private boolean closed;

    public ClientTelemetryManager(Minecraft minecraft, UserApiService userApiService, User user) { this.user = user; }

    public void close() { closed = true; }
}
