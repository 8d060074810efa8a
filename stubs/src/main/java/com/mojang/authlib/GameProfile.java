// Stand-in for Mojang's authlib: only what Velredex uses, written from its callers.
package com.mojang.authlib;

import java.util.UUID;

/** A player's account id and name. */
public record GameProfile(UUID id, String name) {}
