// Stand-in for Minecraft: only what Velredex uses, written from its callers.
package net.minecraft.network.chat;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.resources.Identifier;

/** Text components written as JSON: a string, an array (the first with the rest appended), or an object with
 *  text or translate (+ with), extra, and the style keys color, bold, italic, underlined, strikethrough,
 *  obfuscated, insertion and font. */
public final class ComponentSerialization {
    /**
     * The ops argument is ignored, and the input is always read as Gson JSON; a Codec normally
     * works through any DynamicOps it is given.
     */
    public static final Codec<Component> CODEC = (ops, input) -> {
        try { return DataResult.success(read(input)); }
        catch (RuntimeException e) { return DataResult.error(String.valueOf(e.getMessage())); }
    };
    private ComponentSerialization() {}

    private static Component read(JsonElement json) {
        if (json == null || json.isJsonNull()) throw new IllegalArgumentException("Missing component");
        if (json.isJsonPrimitive()) return Component.literal(json.getAsString());
        if (json.isJsonArray()) {
            JsonArray array = json.getAsJsonArray();
            if (array.isEmpty()) throw new IllegalArgumentException("Empty component list");
            MutableComponent first = copy(read(array.get(0)));
            for (int i = 1; i < array.size(); i++) first.append(read(array.get(i)));
            return first;
        }
        JsonObject object = json.getAsJsonObject();
        MutableComponent result;
        if (object.has("text")) result = Component.literal(object.get("text").getAsString());
        else if (object.has("translate")) {
            JsonArray with = object.has("with") ? object.getAsJsonArray("with") : new JsonArray();
            Object[] args = new Object[with.size()];
            for (int i = 0; i < args.length; i++) args[i] = read(with.get(i));
            result = new MutableComponent(new TranslatableContents(object.get("translate").getAsString(), args));
        } else throw new IllegalArgumentException("Component has neither text nor translate: " + object);
        result.withStyle(style(object));
        if (object.has("extra")) for (JsonElement extra : object.getAsJsonArray("extra")) result.append(read(extra));
        return result;
    }

    private static MutableComponent copy(Component component) { return component instanceof MutableComponent m ? m : Component.empty().append(component); }

    /**
     * Click and hover events are not read from JSON in this stub, though Minecraft's component
     * codec reads them.
     */
    private static Style style(JsonObject object) {
        Style style = Style.EMPTY;
        if (object.has("color")) style = style.withColor(color(object.get("color").getAsString()));
        if (object.has("bold")) style = style.withBold(object.get("bold").getAsBoolean());
        if (object.has("italic")) style = style.withItalic(object.get("italic").getAsBoolean());
        if (object.has("underlined")) style = style.withUnderlined(object.get("underlined").getAsBoolean());
        if (object.has("strikethrough")) style = style.withStrikethrough(object.get("strikethrough").getAsBoolean());
        if (object.has("obfuscated")) style = style.withObfuscated(object.get("obfuscated").getAsBoolean());
        if (object.has("insertion")) style = style.withInsertion(object.get("insertion").getAsString());
        if (object.has("font")) style = style.withFont(new FontDescription.Resource(Identifier.parse(object.get("font").getAsString())));
        return style;
    }

    private static int color(String value) {
        if (value.startsWith("#") && value.length() == 7) return Integer.parseInt(value.substring(1), 16);
        for (ChatFormatting format : ChatFormatting.values())
            if (format.getColor() != null && format.name().toLowerCase(Locale.ROOT).equals(value)) return format.getColor();
        throw new IllegalArgumentException("Unknown colour: " + value);
    }
}
