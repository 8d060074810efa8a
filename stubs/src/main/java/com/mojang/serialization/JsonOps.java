// Stand-in for Mojang's DataFixerUpper: only what Velredex uses, written from its callers.
package com.mojang.serialization;

public class JsonOps {
}
