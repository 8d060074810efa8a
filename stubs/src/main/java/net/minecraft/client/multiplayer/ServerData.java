// Stand-in for Minecraft: only what Velredex uses, written from its callers.
package net.minecraft.client.multiplayer;

import net.minecraft.network.chat.Component;

/** A server entry: its name and address, and what the last status ping said. */
public class ServerData {
    public String name;
    public String ip;
    public Component status = Component.empty();
    public Component motd = Component.empty();
    public Component version = Component.empty();
    private final Type type;
    private State state = State.INITIAL;

    public ServerData(String name, String ip, Type type) { this.name = name; this.ip = ip; this.type = type; }

    public Type type() { return type; }
    public State state() { return state; }
    public void setState(State state) { this.state = state; }

    public enum Type { LAN, REALM, OTHER }
    public enum State { INITIAL, PINGING, UNREACHABLE, INCOMPATIBLE, SUCCESSFUL }
}
