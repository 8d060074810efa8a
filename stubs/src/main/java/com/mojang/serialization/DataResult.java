// Stand-in for Mojang's DataFixerUpper: only what Velredex uses, written from its callers.
package com.mojang.serialization;

import java.util.Optional;

/** A decoded value, or the reason there is none. */
public final class DataResult<R> {
    private final R value;
    private final String error;

    private DataResult(R value, String error) { this.value = value; this.error = error; }

    public static <R> DataResult<R> success(R value) { return new DataResult<>(value, null); }
    /**
     * Takes the message itself; DataFixerUpper's takes a Supplier of it.
     */
    public static <R> DataResult<R> error(String message) { return new DataResult<>(null, message); }

    public Optional<R> result() { return Optional.ofNullable(value); }

    @Override public String toString() { return error == null ? "DataResult[" + value + "]" : "DataResult.Error[" + error + "]"; }
}
