/*
 * Converts a WLColor to and from a JSON object holding its ARGB value as a hex string, plus its
 * rainbow, rainbow speed and pulse settings. Serialization writes all four members, with the
 * colour as # followed by eight upper-case hex digits. Deserialization requires only the colour
 * member and splits the parsed int into channels. It then replaces the colour's additions with a
 * new Additions record whose missing members come from Additions.NONE.
 */
package main.walksy.lib.core.config.serialization.adapters;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.JsonObject;

import java.lang.reflect.Type;
import java.util.Locale;

import main.walksy.lib.api.config.value.WLColor;

/**
 * Codec for {@link WLColor}:
 * <pre>{@code
 * { "color": "#FF3366CC", "rainbow": false, "rainbowSpeed": 50, "pulse": false }
 * }</pre>
 * The colour is {@code #AARRGGBB}; a missing addition keeps the default one.
 */
public final class WLColorAdapter implements JsonSerializer<WLColor>, JsonDeserializer<WLColor> {

    private static final String KEY_COLOR = "color";
    private static final String KEY_RAINBOW = "rainbow";
    private static final String KEY_RAINBOW_SPEED = "rainbowSpeed";
    private static final String KEY_PULSE = "pulse";

    @Override
    public JsonElement serialize(WLColor src, Type typeOfSrc, JsonSerializationContext context) {
        JsonObject object = new JsonObject();
        // Locale.ROOT keeps the digits ASCII whatever the default locale; %08X zero-pads, so
        // 0x0000FF00 is written as "#0000FF00", and an int with alpha 0x80 or above prints as its
        // unsigned bits.
        object.addProperty(KEY_COLOR, String.format(Locale.ROOT, "#%08X", src.getRGB()));
        object.addProperty(KEY_RAINBOW, src.isRainbow());
        object.addProperty(KEY_RAINBOW_SPEED, src.getRainbowSpeed());
        object.addProperty(KEY_PULSE, src.isPulse());
        return object;
    }

    @Override
    public WLColor deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
            throws JsonParseException {
        if (!json.isJsonObject() || !json.getAsJsonObject().has(KEY_COLOR)) {
            throw new JsonParseException("A colour must be an object with a color member");
        }
        JsonObject object = json.getAsJsonObject();
        String hex = object.get(KEY_COLOR).getAsString().trim();
        int argb;
        try {
            // parseUnsignedInt accepts the full 32-bit range, so "#FF3366CC" parses to a negative
            // int where parseInt would fail; the leading # is optional, and more than eight digits
            // overflow into the exception below.
            argb = Integer.parseUnsignedInt(hex.startsWith("#") ? hex.substring(1) : hex, 16);
        } catch (NumberFormatException e) {
            throw new JsonParseException("Not a colour: " + hex);
        }
        // For 0xFF3366CC this gives red 0x33, green 0x66, blue 0xCC and alpha 0xFF; the unsigned
        // shift keeps alpha in 0..255 where a signed shift would give -1.
        WLColor color = new WLColor((argb >> 16) & 0xFF, (argb >> 8) & 0xFF, argb & 0xFF, argb >>> 24);
        WLColor.Additions base = WLColor.Additions.NONE;
        // The record is built whole, so every absent member takes the NONE value rather than any
        // value the new colour had.
        color.setAdditions(new WLColor.Additions(
                object.has(KEY_RAINBOW) ? object.get(KEY_RAINBOW).getAsBoolean() : base.rainbow(),
                object.has(KEY_RAINBOW_SPEED) ? object.get(KEY_RAINBOW_SPEED).getAsInt() : base.rainbowSpeed(),
                object.has(KEY_PULSE) ? object.get(KEY_PULSE).getAsBoolean() : base.pulse()));
        return color;
    }
}
