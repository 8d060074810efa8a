// Stand-in for the maker's cosmetics catalogue and its encrypted asset CDN: a plain stand-in written from the mod's
// reading of them (CosmeticAssetManager, AssetDescriptor, AssetTransfer, CosmeticPackage). One item of each kind for
// sale in the account catalogue, and the free icon; the art is a blank placeholder made at start, each package sealed
// with a key of its own that its catalogue entry lists.
package eu.velredex.services;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HexFormat;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.DeflaterOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

/** The catalogue (GET /v1/assets) and the packages (/cosmetics/type/id/version/sha256.dat, resumable with Range). */
public final class Cosmetics implements Service {
    private static final SecureRandom RANDOM = new SecureRandom();
    private final JsonArray assets = new JsonArray();
    private final Map<String, byte[]> packages = new ConcurrentHashMap<>();

    @Override
    public Map<String, String> start(Services services) throws Exception {
        Accounts accounts = services.get(Accounts.class);
        JsonObject wing = Accounts.json("frames", 1, "fps", 1, "textureWidth", 64, "textureHeight", 64, "columns", 1, "rows", 1, "variants", 1, "width", 1.05, "height", 1.1,
                "depth", 0, "offsetY", .12, "offsetZ", .14, "flapSpeed", 3.8, "flapAngle", .38, "shape", "round", "loop", true);
        JsonObject shield = Accounts.json("frames", 1, "fps", 1, "textureWidth", 64, "textureHeight", 64, "columns", 1, "rows", 1, "variants", 1, "width", .9, "height", .9,
                "depth", .09, "offsetY", 0, "offsetZ", 0, "flapSpeed", 0, "flapAngle", 0, "shape", "round", "loop", true);
        byte[] blank = "{\"animations\":{\"blank\":{\"animation_length\":1,\"bones\":{}}}}".getBytes(StandardCharsets.UTF_8);
        // icon:velredex is the icon the code gives free: listed for its art, not for sale
        add(services, null, 0, "icon:velredex", "Velredex Icon", "frames/000.png", png(70, 70), Accounts.json("frames", 1, "fps", 1, "width", 70, "height", 70, "code", 1, "parent", "", "loop", true));
        add(services, accounts, 250, "cape:hd", "Sonix Doodle Cape", "frames/000.png", png(64, 32), Accounts.json("frames", 1, "fps", 1, "width", 64, "height", 32, "code", 1, "outerU", 1, "loop", true));
        add(services, accounts, 100, "icon:custom_blank", "Blank Icon", "frames/000.png", png(70, 70), Accounts.json("frames", 1, "fps", 1, "width", 70, "height", 70, "code", 100, "parent", "", "loop", true));
        add(services, accounts, 300, "wing:prism", "Prism Wings", "texture.png", png(64, 64), wing);
        add(services, accounts, 200, "shield:prism", "Prism Shield", "texture.png", png(64, 64), shield);
        add(services, accounts, 150, "aura:custom_blank", "Blank Aura", "texture.png", png(64, 64), Accounts.json("frames", 1, "fps", 1, "textureWidth", 64, "textureHeight", 64,
                "color", "9070df", "scrollX", 0, "scrollY", 0, "opacity", .6, "loop", true));
        add(services, accounts, 100, "emote:blank", "Blank Emote", "animation.json", blank, Accounts.json("duration", 1, "animation", "blank",
                "textureWidth", 64, "textureHeight", 64, "thumbnailWidth", 64, "thumbnailHeight", 64));
        services.http().createContext("/v1/assets", exchange -> Services.answer(exchange, () -> catalogue(exchange)));
        services.http().createContext("/cosmetics/", this::download);
        return Map.of("velredex.cosmetics.url", services.origin(), "velredex.assets.url", services.origin());
    }

    /** The catalogue; auras only for a client that asks for the custom-aura feature. */
    private JsonObject catalogue(HttpExchange exchange) {
        String query = exchange.getRequestURI().getQuery();
        boolean auras = query != null && query.matches("(.*&)?features=([^&]*,)?custom-aura(,.*|&.*)?");
        JsonArray listed = new JsonArray();
        for (var asset : assets) if (auras || !asset.getAsJsonObject().get("type").getAsString().equals("aura")) listed.add(asset.deepCopy());
        JsonObject answer = new JsonObject();
        answer.add("assets", listed);
        return answer;
    }

    /** The package from the byte a Range header asks for (206), or whole (200). */
    private void download(HttpExchange exchange) throws IOException {
        byte[] file = packages.get(exchange.getRequestURI().getPath());
        String range = exchange.getRequestHeaders().getFirst("Range");
        long from = range != null && range.matches("bytes=\\d{1,12}-") ? Long.parseLong(range.substring(6, range.length() - 1)) : 0;
        int status = file == null ? 404 : from >= file.length && from > 0 ? 416 : from > 0 ? 206 : 200;
        System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath() + " " + status + (range == null ? "" : " " + range));
        if (status == 206) exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (file.length - 1) + "/" + file.length);
        if (status >= 400) { exchange.sendResponseHeaders(status, -1); exchange.close(); return; }
        exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
        exchange.sendResponseHeaders(status, file.length - from);
        try (var out = exchange.getResponseBody()) { out.write(file, (int) from, (int) (file.length - from)); }
    }

    /** Seals the record into a PXCA0001 package under a new key, lists it in the catalogue and offers it at the price (if any). */
    private void add(Services services, Accounts accounts, int price, String id, String name, String record, byte[] data, JsonObject renderer) throws Exception {
        String type = id.substring(0, id.indexOf(':'));
        byte[] key = new byte[32], nonce = new byte[12];
        RANDOM.nextBytes(key);
        RANDOM.nextBytes(nonce);
        var deflated = new ByteArrayOutputStream();
        try (var out = new DeflaterOutputStream(deflated)) { out.write(data); }
        JsonArray entries = new JsonArray();
        entries.add(Accounts.json("name", record, "offset", 0, "size", deflated.size() + 16, "rawSize", data.length, "nonce", Base64.getEncoder().encodeToString(nonce)));
        JsonObject headerJson = Accounts.json("formatVersion", 1, "id", id, "type", type, "assetVersion", 1);
        headerJson.add("renderer", renderer);
        headerJson.add("entries", entries);
        byte[] header = headerJson.toString().getBytes(StandardCharsets.UTF_8);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, nonce));
        cipher.updateAAD(header);
        var file = new ByteArrayOutputStream();
        var out = new DataOutputStream(file);
        out.write("PXCA0001".getBytes(StandardCharsets.US_ASCII));
        out.writeInt(header.length);
        out.write(header);
        out.write(cipher.doFinal(deflated.toByteArray()));
        byte[] bytes = file.toByteArray();
        String hash = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
        String path = "/cosmetics/" + type + "/" + id.substring(type.length() + 1) + "/1/" + hash + ".dat";
        packages.put(path, bytes);
        JsonObject asset = Accounts.json("id", id, "type", type, "name", name, "assetVersion", 1, "hash", hash, "size", bytes.length,
                "url", services.origin() + path, "key", Base64.getEncoder().encodeToString(key));
        asset.add("renderer", renderer.deepCopy());
        assets.add(asset);
        if (accounts != null) accounts.offer(id, name, type, price);
    }

    /** A blank placeholder image as PNG bytes. */
    private static byte[] png(int width, int height) throws IOException {
        var image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        var graphics = image.createGraphics();
        graphics.setColor(new Color(0x9070DF));
        graphics.fillRect(0, 0, width, height);
        graphics.dispose();
        var png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return png.toByteArray();
    }
}
