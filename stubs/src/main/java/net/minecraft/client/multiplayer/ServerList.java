// Stand-in for Minecraft: only what Velredex uses, written from its callers.
package net.minecraft.client.multiplayer;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;

/**
 * The saved servers, kept in servers.json in the game directory: a list of {name, ip, hidden}. Hidden servers
 * (joined but not added by the player) are kept and saved but not listed.
 */
public class ServerList {
    private final Path file;
    private final List<ServerData> servers = new ArrayList<>();
    private final List<ServerData> hidden = new ArrayList<>();

    public ServerList(Minecraft minecraft) { file = minecraft.gameDirectory.toPath().resolve("servers.json"); }

    public void load() {
        servers.clear(); hidden.clear();
        if (!Files.isRegularFile(file)) return;
        try {
            for (var element : JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8)).getAsJsonArray()) {
                JsonObject o = element.getAsJsonObject();
                ServerData data = new ServerData(o.get("name").getAsString(), o.get("ip").getAsString(), ServerData.Type.OTHER);
                (o.has("hidden") && o.get("hidden").getAsBoolean() ? hidden : servers).add(data);
            }
        } catch (IOException | RuntimeException e) { System.err.println("Couldn't load server list: " + e); }
    }

    public void save() {
        JsonArray array = new JsonArray();
        for (ServerData s : servers) array.add(entry(s, false));
        for (ServerData s : hidden) array.add(entry(s, true));
        try { Files.writeString(file, new Gson().toJson(array), StandardCharsets.UTF_8); }
        catch (IOException e) { System.err.println("Couldn't save server list: " + e); }
    }

    private static JsonObject entry(ServerData s, boolean hidden) {
        JsonObject o = new JsonObject();
        o.addProperty("name", s.name); o.addProperty("ip", s.ip);
        if (hidden) o.addProperty("hidden", true);
        return o;
    }

    public ServerData get(int index) { return servers.get(index); }
    /** The listed or hidden server with the address, or null. */
    public ServerData get(String ip) {
        for (ServerData s : servers) if (s.ip.equals(ip)) return s;
        for (ServerData s : hidden) if (s.ip.equals(ip)) return s;
        return null;
    }
    public int size() { return servers.size(); }
    /** Adds a server; adding a listed one again makes a hidden one listed. */
    public void add(ServerData data, boolean hide) {
        if (hide) { hidden.add(data); return; }
        hidden.removeIf(s -> s.ip.equals(data.ip));
        servers.add(data);
    }
}
