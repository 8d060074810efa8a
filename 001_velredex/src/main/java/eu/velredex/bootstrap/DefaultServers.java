package eu.velredex.bootstrap;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Adds the Velredex server to the game's server list once, after the entries already there. The list is the
 * game's uncompressed NBT file servers.dat; every tag it holds is read and written back unchanged.
 */
public final class DefaultServers {
    private static final String NAME = "Sample Arena", ADDRESS = "play.arena.example";

    private record ListTag(byte type, List<Object> items) {}

    /** Seeds once per game directory (a marker remembers it, so a server the user removed stays removed); {@code force} seeds again. */
    public static void seed(Path gameDirectory, boolean force) throws IOException {
        Path marker = gameDirectory.resolve("config/velredex-test/default-servers.v1");
        if (!force && Files.exists(marker)) return;
        Path file = gameDirectory.resolve("servers.dat");
        Map<String, Object> root = new LinkedHashMap<>();
        if (Files.exists(file)) {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(Files.readAllBytes(file)));
            if (in.readByte() != 10) throw new IOException("servers.dat does not hold a compound");
            in.readUTF();
            @SuppressWarnings("unchecked") Map<String, Object> read = (Map<String, Object>) read((byte) 10, in, 0);
            root = read;
        }
        Object servers = root.get("servers");
        if (servers != null && !(servers instanceof ListTag list && (list.type() == 10 || list.items().isEmpty())))
            throw new IOException("servers.dat holds no server list");
        List<Object> entries = servers == null ? new ArrayList<>() : new ArrayList<>(((ListTag) servers).items());
        if (entries.stream().noneMatch(entry -> entry instanceof Map<?, ?> server && server.get("ip") instanceof String ip
                && ip.strip().toLowerCase(Locale.ROOT).replaceFirst(":25565$", "").equals(ADDRESS))) {
            Map<String, Object> server = new LinkedHashMap<>();
            server.put("name", NAME);
            server.put("ip", ADDRESS);
            entries.add(server);
            root.put("servers", new ListTag((byte) 10, entries));
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeByte(10);
            out.writeUTF("");
            write(root, out);
            Files.createDirectories(gameDirectory);
            Path temp = Files.createTempFile(gameDirectory, "servers", ".dat.tmp");
            try {
                Files.write(temp, bytes.toByteArray());
                try { Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE); }
                catch (AtomicMoveNotSupportedException e) { Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING); }
            } finally { Files.deleteIfExists(temp); }
        }
        Files.createDirectories(marker.getParent());
        Files.writeString(marker, ADDRESS);
    }

    private static Object read(byte type, DataInputStream in, int depth) throws IOException {
        if (depth > 512) throw new IOException("servers.dat is nested too deeply");
        return switch (type) {
            case 1 -> in.readByte();
            case 2 -> in.readShort();
            case 3 -> in.readInt();
            case 4 -> in.readLong();
            case 5 -> in.readFloat();
            case 6 -> in.readDouble();
            case 7 -> { byte[] array = new byte[length(in, 1)]; in.readFully(array); yield array; }
            case 8 -> in.readUTF();
            case 9 -> {
                byte element = in.readByte();
                List<Object> items = new ArrayList<>();
                for (int i = length(in, 1); i > 0; i--) items.add(read(element, in, depth + 1));
                yield new ListTag(element, items);
            }
            case 10 -> {
                Map<String, Object> compound = new LinkedHashMap<>();
                for (byte tag = in.readByte(); tag != 0; tag = in.readByte()) compound.put(in.readUTF(), read(tag, in, depth + 1));
                yield compound;
            }
            case 11 -> { int[] array = new int[length(in, 4)]; for (int i = 0; i < array.length; i++) array[i] = in.readInt(); yield array; }
            case 12 -> { long[] array = new long[length(in, 8)]; for (int i = 0; i < array.length; i++) array[i] = in.readLong(); yield array; }
            default -> throw new IOException("servers.dat holds an unknown tag " + type);
        };
    }

    private static int length(DataInputStream in, int bytesEach) throws IOException {
        int length = in.readInt();
        if (length < 0 || (long) length * bytesEach > in.available()) throw new IOException("servers.dat is damaged");
        return length;
    }

    private static byte type(Object value) {
        return switch (value) {
            case Byte b -> 1; case Short s -> 2; case Integer i -> 3; case Long l -> 4; case Float f -> 5; case Double d -> 6;
            case byte[] a -> 7; case String s -> 8; case ListTag l -> 9; case Map<?, ?> m -> 10; case int[] a -> 11; case long[] a -> 12;
            default -> throw new IllegalArgumentException("Not an NBT value: " + value);
        };
    }

    private static void write(Object value, DataOutputStream out) throws IOException {
        switch (value) {
            case Byte b -> out.writeByte(b);
            case Short s -> out.writeShort(s);
            case Integer i -> out.writeInt(i);
            case Long l -> out.writeLong(l);
            case Float f -> out.writeFloat(f);
            case Double d -> out.writeDouble(d);
            case byte[] array -> { out.writeInt(array.length); out.write(array); }
            case String s -> out.writeUTF(s);
            case ListTag list -> { out.writeByte(list.type()); out.writeInt(list.items().size()); for (Object item : list.items()) write(item, out); }
            case Map<?, ?> compound -> {
                for (Map.Entry<?, ?> entry : compound.entrySet()) { out.writeByte(type(entry.getValue())); out.writeUTF((String) entry.getKey()); write(entry.getValue(), out); }
                out.writeByte(0);
            }
            case int[] array -> { out.writeInt(array.length); for (int n : array) out.writeInt(n); }
            case long[] array -> { out.writeInt(array.length); for (long n : array) out.writeLong(n); }
            default -> throw new IllegalArgumentException("Not an NBT value: " + value);
        }
    }
    private DefaultServers() {}
}
