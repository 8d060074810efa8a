// Stand-in for Minecraft: only what Velredex uses, written from its callers.
package net.minecraft.client.gui.screens.social;

import com.mojang.authlib.minecraft.UserApiService;

import net.minecraft.client.Minecraft;

/** Which players this account hides or blocks; it starts with none. */
public class PlayerSocialManager {
    private final Minecraft minecraft;
    private final UserApiService service;
    public PlayerSocialManager(Minecraft minecraft, UserApiService service) { this.minecraft = minecraft; this.service = service; }
}
