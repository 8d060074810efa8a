// Stand-in for Fabric API: only what Velredex uses, written from its callers.
package net.fabricmc.fabric.api.client.networking.v1;

public class ClientPlayNetworking {
}
