// Stand-in for Mojang's authlib: only what Velredex uses, written from its callers.
package com.mojang.authlib.yggdrasil;

import com.mojang.authlib.minecraft.UserApiService;

import java.net.Proxy;

/** Mojang's authentication services. They are not rebuilt here: a call that would reach Mojang fails. */
public final class YggdrasilAuthenticationService {
    private final Proxy proxy;

    public YggdrasilAuthenticationService(Proxy proxy) { this.proxy = proxy; }

    public UserApiService createUserApiService(String accessToken) {
        return () -> { throw new IllegalStateException("Mojang's user API is not available (proxy " + proxy + ")"); };
    }
}
