// Stand-in for Mojang's DataFixerUpper: only what Velredex uses, written from its callers.
package com.mojang.serialization;

import com.google.gson.JsonElement;

@FunctionalInterface
public interface Codec<A> {
    DataResult<A> parse(JsonOps ops, JsonElement input);
}
