// Replaces Mojang's profile lookup (sessionserver.mojang.com/session/minecraft/profile) and its skin host
// (textures.minecraft.net) for the mod's FriendHeads: a small working one for the players this stand-in has seen, not Mojang's.
package eu.velredex.services;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HexFormat;
import java.util.Map;
import java.util.UUID;

import javax.imageio.ImageIO;

/**
 * A player the session stand-in has seen (an account that signed in or joined with its token) has a profile whose textures property
 * is the base64 of {timestamp, profileId, textures: {SKIN: {url: <texture host>/texture/<sha256 of the skin>}}}; every
 * one wears the same blank placeholder skin, a plain grey 64x64 PNG without a hat layer. Anyone else is unknown (204).
 */
public final class Profiles implements Service {
    private Session session;
    private byte[] skin;
    private String skinUrl;

    @Override
    public Map<String, String> start(Services services) throws Exception {
        session = services.get(Session.class);
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < 64; y++) for (int x = 0; x < 64; x++) image.setRGB(x, y, x >= 32 && y < 16 ? 0 : 0xFF8C8C8C);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        skin = png.toByteArray();
        String texture = "/texture/" + HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(skin));
        skinUrl = services.origin() + texture;
        services.http().createContext("/session/minecraft/profile/", exchange -> Services.answer(exchange,
                () -> profile(exchange.getRequestURI().getPath().substring("/session/minecraft/profile/".length()))));
        services.http().createContext("/texture/", exchange -> Service.send(exchange, "image/png", exchange.getRequestURI().getPath().equals(texture) ? skin : null));
        return Map.of("velredex.profiles.url", services.origin(), "velredex.textures.url", services.origin());
    }

    /** The profile of a player id (32 hex digits, no dashes), or null (204) for one the session server never saw. */
    private JsonObject profile(String id) {
        UUID uuid = UUID.fromString(id.replaceFirst("^(\\p{XDigit}{8})(\\p{XDigit}{4})(\\p{XDigit}{4})(\\p{XDigit}{4})(\\p{XDigit}{12})$", "$1-$2-$3-$4-$5"));
        if (!session.players().contains(uuid)) return null;
        JsonObject skins = new JsonObject(), value = Accounts.json("timestamp", System.currentTimeMillis(), "profileId", id);
        skins.add("SKIN", Accounts.json("url", skinUrl));
        value.add("textures", skins);
        JsonArray properties = new JsonArray();
        properties.add(Accounts.json("name", "textures", "value", Base64.getEncoder().encodeToString(value.toString().getBytes(StandardCharsets.UTF_8))));
        JsonObject profile = Accounts.json("id", id);
        profile.add("properties", properties);
        return profile;
    }
}
