/*
 * SharedAccounts casts the Minecraft client to this type to install a validated user, API service,
 * properties and profile in one call.
 */
package eu.velredex.client.network;

import com.mojang.authlib.minecraft.UserApiService;
import com.mojang.authlib.yggdrasil.ProfileResult;

import net.minecraft.client.User;

public interface AccountSessionAccess {
    void pixo$session(User user, UserApiService api, UserApiService.UserProperties properties, ProfileResult profile);
}
