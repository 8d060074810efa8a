/*
 * Declares one method that hands over a user, an API service, its user properties and a profile
 * result.
 */
package eu.velredex.client.network;

import com.mojang.authlib.minecraft.UserApiService;
import com.mojang.authlib.yggdrasil.ProfileResult;

import net.minecraft.class_320;

public interface AccountSessionAccess {
	void pixo$session(class_320 user, UserApiService api, UserApiService.UserProperties properties,
			ProfileResult profile);
}
