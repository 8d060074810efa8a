// Stand-in for Mojang's authlib: only what Velredex uses, written from its callers.
package com.mojang.authlib.yggdrasil;

import com.mojang.authlib.GameProfile;

/** A profile as Mojang's session server answered it. */
public record ProfileResult(GameProfile profile) {}
