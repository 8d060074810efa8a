// Stand-in for Mojang's authlib: only what Velredex uses, written from its callers.
package com.mojang.authlib.minecraft;

/** An account's access to Mojang's user API. */
public interface UserApiService {
    /** Asks Mojang for the account's properties. */
    UserProperties fetchProperties();

    /** What Mojang allows the account. */
    record UserProperties() {}
}
