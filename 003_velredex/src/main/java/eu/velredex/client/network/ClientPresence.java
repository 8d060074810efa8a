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

import net.minecraft.class_2540;
import net.minecraft.class_2658;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3222;
import net.minecraft.class_8710;
import net.minecraft.class_9139;
import net.minecraft.server.MinecraftServer;

public final class ClientPresence {
	public static final class_2960 ICON_CHANNEL = class_2960.method_60655("velredex", "icons_v1");

	public record IconPayload(UUID player, int design) implements class_8710 {
		public IconPayload {
			// codes 2, 3, 7 and 8 fall back to no icon; any other non-zero code must exist in the catalog
			if (design == 2 || design == 3 || design == 7 || design == 8)
				design = 0;
			if (design != 0)
				IconCatalog.byCode(design);
		}

		@Override
		public class_8710.class_9154<IconPayload> method_56479() {
			return new class_8710.class_9154<>(ICON_CHANNEL);
		}
	}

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

	public static final class_2960 CHANNEL = class_2960.method_60655("velredex", "presence_v1");
	public static final class_2960 CAPE_CHANNEL = class_2960.method_60655("velredex", "capes_v1");
	public static final class_2960 LOCKER_CHANNEL = class_2960.method_60655("velredex", "locker_v1");
	public static final class_2960 LOCKER_V2_CHANNEL = class_2960.method_60655("velredex", "locker_v2");

	public record LockerPayload(UUID player, int design, int flags, boolean extended) implements class_8710 {
		public LockerPayload(UUID player, int design, int flags) {
			this(player, design, flags, false);
		}

		public LockerPayload {
			CapeCatalog.byCode(design);
			if (!extended && design > 2)
				throw new IllegalArgumentException("Unknown legacy cape");
			if (flags < 0 || flags > 7)
				throw new IllegalArgumentException("Invalid cape flags");
		}

		@Override
		public class_8710.class_9154<LockerPayload> method_56479() {
			return new class_8710.class_9154<>(extended ? LOCKER_V2_CHANNEL : LOCKER_CHANNEL);
		}
	}

	public static class_9139<class_2540, class_8710> codec(class_2960 id) {
		// a payload without a player (request from the client) is the short form; with a player it carries the UUID
		if (ICON_CHANNEL.equals(id))
			return new class_9139<>() {
				public class_8710 decode(class_2540 b) {
					int size = b.readableBytes();
					if (size != 2 && size != 18)
						throw new IllegalArgumentException("Invalid icon length");
					int op = b.readUnsignedByte();
					UUID player = size == 2 && op == 6 ? null : size == 18 && op == 7 ? b.method_10790() : null;
					if (player == null && (size != 2 || op != 6))
						throw new IllegalArgumentException("Invalid icon operation");
					return new IconPayload(player, b.readUnsignedByte());
				}

				public void encode(class_2540 b, class_8710 raw) {
					IconPayload p = (IconPayload) raw;
					b.method_52997(p.player == null ? 6 : 7);
					if (p.player != null)
						b.method_10797(p.player);
					b.method_52997(p.design);
				}
			};
		if (LOCKER_CHANNEL.equals(id) || LOCKER_V2_CHANNEL.equals(id))
			return new class_9139<>() {
				public class_8710 decode(class_2540 b) {
					int size = b.readableBytes();
					if (size != 3 && size != 19)
						throw new IllegalArgumentException("Invalid Locker length");
					int op = b.readUnsignedByte();
					UUID player = size == 3 && op == 4 ? null : size == 19 && op == 5 ? b.method_10790() : null;
					if (player == null && (size != 3 || op != 4))
						throw new IllegalArgumentException("Invalid Locker operation");
					return new LockerPayload(player, b.readUnsignedByte(), b.readUnsignedByte(),
							LOCKER_V2_CHANNEL.equals(id));
				}

				public void encode(class_2540 b, class_8710 raw) {
					LockerPayload p = (LockerPayload) raw;
					if (!p.method_56479().comp_2242().equals(id))
						throw new IllegalArgumentException("Wrong Locker channel");
					b.method_52997(p.player == null ? 4 : 5);
					if (p.player != null)
						b.method_10797(p.player);
					b.method_52997(p.design);
					b.method_52997(p.flags);
				}
			};
		boolean capeChannel = CAPE_CHANNEL.equals(id);
		if (!CHANNEL.equals(id) && !capeChannel)
			return null;
		return new class_9139<>() {
			public class_8710 decode(class_2540 b) {
				int length = b.readableBytes();
				if (length != 1 && length != 2 && length != 18)
					throw new IllegalArgumentException("Invalid Velredex presence length");
				int operation = b.readUnsignedByte();
				if (!capeChannel && operation == 0 && length == 1)
					return new Payload(null, true);
				if (!capeChannel && operation == 1 && length == 18)
					return new Payload(b.method_10790(), b.readBoolean());
				if (capeChannel && operation == 2 && length == 2)
					return new CapePayload(null, b.readUnsignedByte());
				if (capeChannel && operation == 3 && length == 18)
					return new CapePayload(b.method_10790(), b.readUnsignedByte());
				throw new IllegalArgumentException("Invalid Velredex presence operation");
			}

			public void encode(class_2540 b, class_8710 data) {
				if (data instanceof CapePayload p) {
					b.method_52997(p.player == null ? 2 : 3);
					if (p.player != null)
						b.method_10797(p.player);
					b.method_52997(p.flags);
					return;
				}
				Payload p = (Payload) data;
				b.method_52997(p.player == null ? 0 : 1);
				if (p.player != null) {
					b.method_10797(p.player);
					b.method_52964(p.online);
				}
			}
		};
	}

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
		return look == null ? "hd" : look.cape().replace("cape:", "");
	}

	public static boolean isClient(UUID player) {
		class_310 mc = class_310.method_1551();
		return mc.field_1724 != null && (mc.field_1724.method_5667().equals(player) || AccountService.look(player) != null);
	}

	public static boolean receiveClient(class_8710 raw) {
		return raw instanceof IconPayload || raw instanceof LockerPayload || raw instanceof CapePayload || raw instanceof Payload;
	}

	public static boolean receiveServer(class_8710 raw, class_3222 sender) {
		if (raw instanceof IconPayload p) {
			if (p.player != null)
				return true;
			MinecraftServer server = sender.method_51469().method_8503();
			server.execute(() -> {
				if (!servers.getOrDefault(server, Set.of()).contains(sender.method_5667()))
					return;
				Map<UUID, Integer> choices = serverIcons.computeIfAbsent(server, key -> new HashMap<>());
				Integer previous = choices.put(sender.method_5667(), p.design);
				if (previous != null && previous == p.design)
					return;
				if (previous == null)
					for (Map.Entry<UUID, Integer> entry : choices.entrySet())
						sender.field_13987.method_14364(new class_2658(
								new IconPayload(entry.getKey(), entry.getValue())));
				for (UUID id : choices.keySet()) {
					class_3222 peer = server.method_3760().method_14602(id);
					if (peer != null && (peer != sender || previous != null))
						peer.field_13987.method_14364(new class_2658(
								new IconPayload(sender.method_5667(), p.design)));
				}
			});
			return true;
		}
		if (raw instanceof LockerPayload p) {
			if (p.player != null)
				return true;
			MinecraftServer server = sender.method_51469().method_8503();
			server.execute(() -> {
				if (!servers.getOrDefault(server, Set.of()).contains(sender.method_5667()))
					return;
				Map<UUID, LockerPayload> choices = (p.extended ? serverExtendedLocker : serverLocker)
						.computeIfAbsent(server, key -> new HashMap<>());
				LockerPayload choice = new LockerPayload(sender.method_5667(), p.design, p.flags, p.extended);
				LockerPayload previous = choices.put(sender.method_5667(), choice);
				if (choice.equals(previous))
					return;
				if (previous == null)
					for (LockerPayload entry : choices.values())
						sender.field_13987.method_14364(new class_2658(entry));
				for (UUID id : choices.keySet()) {
					class_3222 peer = server.method_3760().method_14602(id);
					if (peer != null && (peer != sender || previous != null))
						peer.field_13987.method_14364(new class_2658(choice));
				}
			});
			return true;
		}
		if (raw instanceof CapePayload p) {
			if (p.player != null)
				return true;
			MinecraftServer server = sender.method_51469().method_8503();
			server.execute(() -> {
				if (!servers.getOrDefault(server, Set.of()).contains(sender.method_5667()))
					return;
				Map<UUID, Integer> choices = serverCapes.computeIfAbsent(server, key -> new HashMap<>());
				Integer previous = choices.put(sender.method_5667(), p.flags);
				if (previous != null && previous == p.flags)
					return;
				if (previous == null)
					for (Map.Entry<UUID, Integer> entry : choices.entrySet())
						sendCape(sender, entry.getKey(), entry.getValue());
				for (UUID id : choices.keySet()) {
					class_3222 peer = server.method_3760().method_14602(id);
					if (peer != null && (peer != sender || previous != null))
						sendCape(peer, sender.method_5667(), p.flags);
				}
			});
			return true;
		}
		if (!(raw instanceof Payload p))
			return false;
		if (p.player != null)
			return true;
		MinecraftServer server = sender.method_51469().method_8503();
		server.execute(() -> {
			Set<UUID> set = servers.computeIfAbsent(server, k -> new HashSet<>());
			UUID id = sender.method_5667();
			if (!set.add(id))
				return;
			for (UUID other : set) {
				class_3222 peer = server.method_3760().method_14602(other);
				if (peer == null)
					continue;
				send(sender, other, true);
				if (peer != sender)
					send(peer, id, true);
			}
		});
		return true;
	}

	public static void leave(class_3222 player) {
		MinecraftServer server = player.method_51469().method_8503();
		Set<UUID> set = servers.get(server);
		Map<UUID, Integer> iconChoices = serverIcons.get(server);
		if (iconChoices != null) {
			iconChoices.remove(player.method_5667());
			if (iconChoices.isEmpty())
				serverIcons.remove(server);
		}
		Map<UUID, LockerPayload> cosmetics = serverLocker.get(server);
		if (cosmetics != null) {
			cosmetics.remove(player.method_5667());
			if (cosmetics.isEmpty())
				serverLocker.remove(server);
		}
		Map<UUID, LockerPayload> extended = serverExtendedLocker.get(server);
		if (extended != null) {
			extended.remove(player.method_5667());
			if (extended.isEmpty())
				serverExtendedLocker.remove(server);
		}
		Map<UUID, Integer> choices = serverCapes.get(server);
		if (choices != null) {
			choices.remove(player.method_5667());
			if (choices.isEmpty())
				serverCapes.remove(server);
		}
		if (set == null || !set.remove(player.method_5667()))
			return;
		for (UUID id : set) {
			class_3222 peer = server.method_3760().method_14602(id);
			if (peer != null)
				send(peer, player.method_5667(), false);
		}
		if (set.isEmpty())
			servers.remove(server);
	}

	private static void send(class_3222 receiver, UUID player, boolean online) {
		receiver.field_13987.method_14364(new class_2658(new Payload(player, online)));
	}

	private static void sendCape(class_3222 receiver, UUID player, int flags) {
		receiver.field_13987.method_14364(new class_2658(new CapePayload(player, flags)));
	}

	public record Payload(UUID player, boolean online) implements class_8710 {
		@Override
		public class_8710.class_9154<Payload> method_56479() {
			return new class_8710.class_9154<>(CHANNEL);
		}
	}

	public record CapePayload(UUID player, int flags) implements class_8710 {
		public CapePayload {
			if (flags < 0 || flags > 7)
				throw new IllegalArgumentException("Invalid cape flags");
		}

		@Override
		public class_8710.class_9154<CapePayload> method_56479() {
			return new class_8710.class_9154<>(CAPE_CHANNEL);
		}
	}

	private ClientPresence() {
	}
}
