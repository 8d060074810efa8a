// Stand-in for Mojang's DataFixerUpper: only what Velredex uses, written from its callers.
package com.mojang.serialization;

/** Says that a codec reads Gson's JSON tree. */
public final class JsonOps {
    public static final JsonOps INSTANCE = new JsonOps();

    private JsonOps() {}
}
