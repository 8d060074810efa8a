/*
 * Defines the custom payloads and byte codecs for presence, cape flags, icons and locker choices,
 * along with the server-side relay that shares them among players. A player announces itself with
 * a presence request, and the server records it per MinecraftServer and trades online notices with
 * every other announced player. Icon, cape and locker requests count only from announced players.
 * Each one stores the sender's latest choice, sends a first-time chooser all stored choices and
 * broadcasts changes to the others. leave drops a player's choices and tells peers it went
 * offline, while the client-side helpers read AccountService looks.
 */
package eu.velredex.client.network;

import eu.velredex.client.cosmetics.AnimatedCapes;
import eu.velredex.client.cosmetics.CapeCatalog;
import eu.velredex.client.cosmetics.IconCatalog;
import eu.velredex.client.render.ClientBadge;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.resources.Identifier;
import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.server.MinecraftServer;

public final class ClientPresence {
	public static final Identifier ICON_CHANNEL = Identifier.fromNamespaceAndPath("velredex", "icons_v1");

	public record IconPayload(UUID player, int design) implements CustomPacketPayload {
		public IconPayload {
			// codes 2, 3, 7 and 8 fall back to no icon; any other non-zero code must exist in the catalog
			if (design == 2 || design == 3 || design == 7 || design == 8)
				design = 0;
			// The icon returned by the lookup is discarded, so this call serves only as a check on
			// the code.
			if (design != 0)
				IconCatalog.byCode(design);
		}

		@Override
		public CustomPacketPayload.Type<IconPayload> type() {
			return new CustomPacketPayload.Type<>(ICON_CHANNEL);
		}
	}

	/**
	 * Strips the "icon:" prefix from the player's look and finds the matching catalog entry by
	 * linear search. A missing look, an empty icon or an id absent from the catalog all return 0,
	 * the no-icon code.
	 */
	public static int iconCode(UUID player) {
		AccountService.Look look = AccountService.look(player);
		if (look == null || look.icon().isEmpty())
			return 0;
		String id = look.icon().replace("icon:", "");
		for (IconCatalog.Icon icon : IconCatalog.ALL)
			if (icon.id().equals(id))
				return icon.code();
		return 0;
	}

	public static final Identifier CHANNEL = Identifier.fromNamespaceAndPath("velredex", "presence_v1");
	public static final Identifier CAPE_CHANNEL = Identifier.fromNamespaceAndPath("velredex", "capes_v1");
	public static final Identifier LOCKER_CHANNEL = Identifier.fromNamespaceAndPath("velredex", "locker_v1");
	public static final Identifier LOCKER_V2_CHANNEL = Identifier.fromNamespaceAndPath("velredex", "locker_v2");

	/**
	 * extended selects the v2 channel. The three-argument constructor always builds a legacy v1
	 * payload.
	 */
	public record LockerPayload(UUID player, int design, int flags, boolean extended) implements CustomPacketPayload {
		public LockerPayload(UUID player, int design, int flags) {
			this(player, design, flags, false);
		}

		public LockerPayload {
			CapeCatalog.byCode(design);
			// Legacy payloads accept only designs 0 to 2, so design 5 needs extended set to true.
			// Flags must fit in three bits, from 0 to 7.
			if (!extended && design > 2)
				throw new IllegalArgumentException("Unknown legacy cape");
			if (flags < 0 || flags > 7)
				throw new IllegalArgumentException("Invalid cape flags");
		}

		@Override
		public CustomPacketPayload.Type<LockerPayload> type() {
			return new CustomPacketPayload.Type<>(extended ? LOCKER_V2_CHANNEL : LOCKER_CHANNEL);
		}
	}

	/**
	 * Returns a codec for one of the five channels declared here, or null for any other id.
	 */
	public static StreamCodec<FriendlyByteBuf, CustomPacketPayload> codec(Identifier id) {
		// a payload without a player (request from the client) is the short form; with a player it carries the UUID
		if (ICON_CHANNEL.equals(id))
			return new StreamCodec<>() {
				public CustomPacketPayload decode(FriendlyByteBuf b) {
					int size = b.readableBytes();
					// The size includes the op byte: 2 is op 6 plus a design, and 18 is op 7, a
					// 16-byte UUID and a design.
					if (size != 2 && size != 18)
						throw new IllegalArgumentException("Invalid icon length");
					int op = b.readUnsignedByte();
					// Only op 6 at size 2 or op 7 at size 18 yields a valid pair. Any other
					// combination, such as size 18 with op 6, leaves player null and fails the
					// check below.
					UUID player = size == 2 && op == 6 ? null : size == 18 && op == 7 ? b.readUUID() : null;
					if (player == null && (size != 2 || op != 6))
						throw new IllegalArgumentException("Invalid icon operation");
					// The design is read as an unsigned byte from 0 to 255, and the IconPayload
					// constructor then remaps it and checks it.
					return new IconPayload(player, b.readUnsignedByte());
				}

				public void encode(FriendlyByteBuf b, CustomPacketPayload raw) {
					IconPayload p = (IconPayload) raw;
					// Op 6 marks a client request, and op 7 marks a relayed entry that carries a
					// UUID.
					b.writeByte(p.player == null ? 6 : 7);
					if (p.player != null)
						b.writeUUID(p.player);
					b.writeByte(p.design);
				}
			};
		if (LOCKER_CHANNEL.equals(id) || LOCKER_V2_CHANNEL.equals(id))
			return new StreamCodec<>() {
				public CustomPacketPayload decode(FriendlyByteBuf b) {
					int size = b.readableBytes();
					// A 3-byte body is op 4, design and flags. A 19-byte body inserts a UUID after
					// op 5.
					if (size != 3 && size != 19)
						throw new IllegalArgumentException("Invalid Locker length");
					int op = b.readUnsignedByte();
					UUID player = size == 3 && op == 4 ? null : size == 19 && op == 5 ? b.readUUID() : null;
					if (player == null && (size != 3 || op != 4))
						throw new IllegalArgumentException("Invalid Locker operation");
					// The channel id decides extended, so the same bytes arriving on locker_v1 are
					// held to the legacy design range.
					return new LockerPayload(player, b.readUnsignedByte(), b.readUnsignedByte(),
							LOCKER_V2_CHANNEL.equals(id));
				}

				public void encode(FriendlyByteBuf b, CustomPacketPayload raw) {
					LockerPayload p = (LockerPayload) raw;
					// The bytes do not record v1 or v2, so a payload whose channel differs from
					// this codec's is refused rather than written.
					if (!p.type().id().equals(id))
						throw new IllegalArgumentException("Wrong Locker channel");
					b.writeByte(p.player == null ? 4 : 5);
					if (p.player != null)
						b.writeUUID(p.player);
					b.writeByte(p.design);
					b.writeByte(p.flags);
				}
			};
		// The presence and cape channels share this codec, and the operation byte together with
		// the length selects the payload type.
		boolean capeChannel = CAPE_CHANNEL.equals(id);
		if (!CHANNEL.equals(id) && !capeChannel)
			return null;
		return new StreamCodec<>() {
			public CustomPacketPayload decode(FriendlyByteBuf b) {
				int length = b.readableBytes();
				// A 1-byte body is presence request op 0, and a 2-byte body is cape request op 2
				// plus flags. An 18-byte body is op 1 or op 3 with a UUID and one value byte.
				if (length != 1 && length != 2 && length != 18)
					throw new IllegalArgumentException("Invalid Velredex presence length");
				int operation = b.readUnsignedByte();
				// A presence request decodes as online true, because the flag is not on the wire
				// for requests.
				if (!capeChannel && operation == 0 && length == 1)
					return new Payload(null, true);
				if (!capeChannel && operation == 1 && length == 18)
					return new Payload(b.readUUID(), b.readBoolean());
				if (capeChannel && operation == 2 && length == 2)
					return new CapePayload(null, b.readUnsignedByte());
				if (capeChannel && operation == 3 && length == 18)
					return new CapePayload(b.readUUID(), b.readUnsignedByte());
				throw new IllegalArgumentException("Invalid Velredex presence operation");
			}

			public void encode(FriendlyByteBuf b, CustomPacketPayload data) {
				if (data instanceof CapePayload p) {
					b.writeByte(p.player == null ? 2 : 3);
					if (p.player != null)
						b.writeUUID(p.player);
					b.writeByte(p.flags);
					return;
				}
				Payload p = (Payload) data;
				// A request writes only op 0; the online flag is written only alongside a player
				// UUID.
				b.writeByte(p.player == null ? 0 : 1);
				if (p.player != null) {
					b.writeUUID(p.player);
					b.writeBoolean(p.online);
				}
			}
		};
	}

	/**
	 * All per-server state is keyed weakly by server. servers holds the announced players, and the
	 * other maps hold each player's latest choice.
	 */
	private static final Map<MinecraftServer, Set<UUID>> servers = new WeakHashMap<>();
	private static final Map<MinecraftServer, Map<UUID, Integer>> serverCapes = new WeakHashMap<>();
	private static final Map<MinecraftServer, Map<UUID, Integer>> serverIcons = new WeakHashMap<>();
	private static final Map<MinecraftServer, Map<UUID, LockerPayload>> serverLocker = new WeakHashMap<>();
	private static final Map<MinecraftServer, Map<UUID, LockerPayload>> serverExtendedLocker = new WeakHashMap<>();

	public static void join() {
		ClientBadge.clear();
		AccountService.refresh();
	}

	public static void disconnect() {
		ClientBadge.clear();
		AnimatedCapes.invalidate();
	}

	public static int capeFlags(UUID player) {
		AccountService.Look look = AccountService.look(player);
		return look == null ? 0 : look.capeFlags();
	}

	public static String capeId(UUID player) {
		AccountService.Look look = AccountService.look(player);
		// When the player has no look, the cape id falls back to "hd".
		return look == null ? "hd" : look.cape().replace("cape:", "");
	}

	public static boolean isClient(UUID player) {
		Minecraft mc = Minecraft.getInstance();
		// Returns true for the local player or any player with a known look, but only while a
		// local player exists.
		return mc.player != null && (mc.player.getUUID().equals(player) || AccountService.look(player) != null);
	}

	/**
	 * Only reports whether the payload is one of this class's types; nothing else is done with it
	 * here.
	 */
	public static boolean receiveClient(CustomPacketPayload raw) {
		return raw instanceof IconPayload || raw instanceof LockerPayload || raw instanceof CapePayload || raw instanceof Payload;
	}

	public static boolean receiveServer(CustomPacketPayload raw, ServerPlayer sender) {
		if (raw instanceof IconPayload p) {
			// A payload that already names a player is the relay form, so one arriving from a
			// client is consumed with no effect.
			if (p.player != null)
				return true;
			MinecraftServer server = sender.level().getServer();
			// The work runs later as a task queued with server.execute, not during this call.
			server.execute(() -> {
				// Choices from players who have not announced presence are dropped.
				if (!servers.getOrDefault(server, Set.of()).contains(sender.getUUID()))
					return;
				Map<UUID, Integer> choices = serverIcons.computeIfAbsent(server, key -> new HashMap<>());
				Integer previous = choices.put(sender.getUUID(), p.design);
				// Resending the same design does nothing. The comparison unboxes previous, so it
				// compares values rather than references.
				if (previous != null && previous == p.design)
					return;
				// On a first choice the sender receives every stored choice, its own included.
				if (previous == null)
					for (Map.Entry<UUID, Integer> entry : choices.entrySet())
						sender.connection.send(new ClientboundCustomPayloadPacket(
								new IconPayload(entry.getKey(), entry.getValue())));
				for (UUID id : choices.keySet()) {
					ServerPlayer peer = server.getPlayerList().getPlayer(id);
					// Each stored peer receives the change. The sender is skipped on its first
					// choice because the loop above already covered it: if A first picks 4, A gets
					// every entry and an already stored B gets (A, 4).
					if (peer != null && (peer != sender || previous != null))
						peer.connection.send(new ClientboundCustomPayloadPacket(
								new IconPayload(sender.getUUID(), p.design)));
				}
			});
			return true;
		}
		if (raw instanceof LockerPayload p) {
			if (p.player != null)
				return true;
			MinecraftServer server = sender.level().getServer();
			server.execute(() -> {
				if (!servers.getOrDefault(server, Set.of()).contains(sender.getUUID()))
					return;
				// Legacy and extended choices are stored and relayed separately, so one player can
				// hold one of each.
				Map<UUID, LockerPayload> choices = (p.extended ? serverExtendedLocker : serverLocker)
						.computeIfAbsent(server, key -> new HashMap<>());
				// The stored copy carries the sender's UUID, so relays go out in the op 5 form.
				LockerPayload choice = new LockerPayload(sender.getUUID(), p.design, p.flags, p.extended);
				LockerPayload previous = choices.put(sender.getUUID(), choice);
				// Records compare every field, so only an identical design, flags and extended
				// value is skipped. A null previous never matches.
				if (choice.equals(previous))
					return;
				if (previous == null)
					for (LockerPayload entry : choices.values())
						sender.connection.send(new ClientboundCustomPayloadPacket(entry));
				for (UUID id : choices.keySet()) {
					ServerPlayer peer = server.getPlayerList().getPlayer(id);
					if (peer != null && (peer != sender || previous != null))
						peer.connection.send(new ClientboundCustomPayloadPacket(choice));
				}
			});
			return true;
		}
		if (raw instanceof CapePayload p) {
			if (p.player != null)
				return true;
			MinecraftServer server = sender.level().getServer();
			server.execute(() -> {
				if (!servers.getOrDefault(server, Set.of()).contains(sender.getUUID()))
					return;
				Map<UUID, Integer> choices = serverCapes.computeIfAbsent(server, key -> new HashMap<>());
				Integer previous = choices.put(sender.getUUID(), p.flags);
				if (previous != null && previous == p.flags)
					return;
				// Capes follow the same first-choice and change rules as icons, keyed by the flag
				// value.
				if (previous == null)
					for (Map.Entry<UUID, Integer> entry : choices.entrySet())
						sendCape(sender, entry.getKey(), entry.getValue());
				for (UUID id : choices.keySet()) {
					ServerPlayer peer = server.getPlayerList().getPlayer(id);
					if (peer != null && (peer != sender || previous != null))
						sendCape(peer, sender.getUUID(), p.flags);
				}
			});
			return true;
		}
		// Returning false signals a payload that belongs to none of this class's channels.
		if (!(raw instanceof Payload p))
			return false;
		if (p.player != null)
			return true;
		MinecraftServer server = sender.level().getServer();
		server.execute(() -> {
			// set.add returns false for a repeated announce, so a duplicate sends nothing.
			Set<UUID> set = servers.computeIfAbsent(server, k -> new HashSet<>());
			UUID id = sender.getUUID();
			if (!set.add(id))
				return;
			// The loop includes the sender itself, so it is told it is online too. The sender and
			// each other live peer then exchange online notices.
			for (UUID other : set) {
				ServerPlayer peer = server.getPlayerList().getPlayer(other);
				if (peer == null)
					continue;
				send(sender, other, true);
				if (peer != sender)
					send(peer, id, true);
			}
		});
		return true;
	}

	public static void leave(ServerPlayer player) {
		MinecraftServer server = player.level().getServer();
		// Choice maps are cleared even for players who never announced, and any map left empty is
		// removed for that server.
		Set<UUID> set = servers.get(server);
		Map<UUID, Integer> iconChoices = serverIcons.get(server);
		if (iconChoices != null) {
			iconChoices.remove(player.getUUID());
			if (iconChoices.isEmpty())
				serverIcons.remove(server);
		}
		Map<UUID, LockerPayload> cosmetics = serverLocker.get(server);
		if (cosmetics != null) {
			cosmetics.remove(player.getUUID());
			if (cosmetics.isEmpty())
				serverLocker.remove(server);
		}
		Map<UUID, LockerPayload> extended = serverExtendedLocker.get(server);
		if (extended != null) {
			extended.remove(player.getUUID());
			if (extended.isEmpty())
				serverExtendedLocker.remove(server);
		}
		Map<UUID, Integer> choices = serverCapes.get(server);
		if (choices != null) {
			choices.remove(player.getUUID());
			if (choices.isEmpty())
				serverCapes.remove(server);
		}
		// Offline notices go out only if the player was announced, and they go only to the
		// remaining peers.
		if (set == null || !set.remove(player.getUUID()))
			return;
		for (UUID id : set) {
			ServerPlayer peer = server.getPlayerList().getPlayer(id);
			if (peer != null)
				send(peer, player.getUUID(), false);
		}
		// The server's entry is dropped once no announced players remain.
		if (set.isEmpty())
			servers.remove(server);
	}

	private static void send(ServerPlayer receiver, UUID player, boolean online) {
		receiver.connection.send(new ClientboundCustomPayloadPacket(new Payload(player, online)));
	}

	private static void sendCape(ServerPlayer receiver, UUID player, int flags) {
		receiver.connection.send(new ClientboundCustomPayloadPacket(new CapePayload(player, flags)));
	}

	/**
	 * online is carried on the wire only when player is set.
	 */
	public record Payload(UUID player, boolean online) implements CustomPacketPayload {
		@Override
		public CustomPacketPayload.Type<Payload> type() {
			return new CustomPacketPayload.Type<>(CHANNEL);
		}
	}

	public record CapePayload(UUID player, int flags) implements CustomPacketPayload {
		public CapePayload {
			// The cape flags range of 0 to 7 matches the range LockerPayload enforces.
			if (flags < 0 || flags > 7)
				throw new IllegalArgumentException("Invalid cape flags");
		}

		@Override
		public CustomPacketPayload.Type<CapePayload> type() {
			return new CustomPacketPayload.Type<>(CAPE_CHANNEL);
		}
	}

	private ClientPresence() {
	}
}
