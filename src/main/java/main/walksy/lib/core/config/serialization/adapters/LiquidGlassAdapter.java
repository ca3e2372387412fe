package main.walksy.lib.core.config.serialization.adapters;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.util.EnumMap;
import java.util.Locale;
import java.util.Map;

import main.walksy.lib.api.config.value.GlassParam;
import main.walksy.lib.api.config.value.LiquidGlass;

/**
 * Hand-written codec for {@link LiquidGlass}.
 *
 * <p>The members are written out in a fixed order ({@link #serialize}).
 *
 * <h2>File format</h2>
 * <pre>{@code
 * "appearance": {
 *   "blur": 5,
 *   "tint": "#FFFFFF",
 *   "tintStrength": 28,
 *   "refraction": 38,
 *   "shadow": 62,
 *   "innerShadow": 0,
 *   "shadows": true,
 *   "cornerRadius": 17,
 *   "lensWidth": 1.0,
 *   "fringe": 0.9
 * }
 * }</pre>
 *
 * A tint of {@code "theme"} means the colour follows the enabled WalksyLib theme
 * ({@link LiquidGlass#followsTheme()}).
 *
 * <p>{@link #deserialize} defaults missing values to {@link LiquidGlass#POPOVER}, so config
 * files written before a member existed load cleanly.
 */
public final class LiquidGlassAdapter implements JsonSerializer<LiquidGlass>, JsonDeserializer<LiquidGlass> {

    // File keys. Renaming one orphans every saved glass.
    private static final String KEY_BLUR = "blur";
    private static final String KEY_TINT = "tint";
    private static final String KEY_TINT_STRENGTH = "tintStrength";
    private static final String KEY_REFRACTION = "refraction";
    private static final String KEY_SHADOW = "shadow";
    private static final String KEY_INNER_SHADOW = "innerShadow";
    private static final String KEY_SHADOWS = "shadows";
    private static final String KEY_CORNER_RADIUS = "cornerRadius";
    private static final String KEY_LENS_WIDTH = "lensWidth";
    private static final String KEY_FRINGE = "fringe";
    private static final String KEY_ADVANCED = "advanced";

    /** The tint keyword that means "follow the enabled WalksyLib theme" ({@link LiquidGlass#followsTheme()}). */
    private static final String THEME = "theme";

    @Override
    public JsonElement serialize(LiquidGlass src, Type typeOfSrc, JsonSerializationContext context) {
        JsonObject object = new JsonObject();
        object.addProperty(KEY_BLUR, src.blur());
        // "theme" = a colour that follows the enabled WalksyLib theme
        // (LiquidGlass.followsTheme). Anything else is a real user-chosen colour, written as hex
        // so a hand-edited config file stays readable.
        object.addProperty(KEY_TINT, src.followsTheme() ? THEME : String.format(Locale.ROOT, "#%06X", src.tint()));
        object.addProperty(KEY_TINT_STRENGTH, src.tintStrength());
        object.addProperty(KEY_REFRACTION, src.refraction());
        object.addProperty(KEY_SHADOW, src.shadow());
        object.addProperty(KEY_INNER_SHADOW, src.innerShadow());
        object.addProperty(KEY_SHADOWS, src.shadows());
        object.addProperty(KEY_CORNER_RADIUS, src.cornerRadius());
        object.addProperty(KEY_LENS_WIDTH, src.lensWidth());
        object.addProperty(KEY_FRINGE, src.fringe());
        // The advanced overrides, as a nested object keyed by the GlassParam id. Written
        // only when non-empty.
        if (!src.advanced().isEmpty()) {
            JsonObject advanced = new JsonObject();
            src.advanced().forEach((param, value) -> {
                // Colours are written as hex, the same as tint, so a hand-edited file stays readable;
                // they are still stored as numbers internally and mapped back on load.
                if (param.isColor()) advanced.addProperty(param.id(),
                        String.format(Locale.ROOT, "#%06X", ((int) (float) value) & 0xFFFFFF));
                else advanced.addProperty(param.id(), value);
            });
            object.add(KEY_ADVANCED, advanced);
        }
        return object;
    }

    @Override
    public LiquidGlass deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
            throws JsonParseException {
        // A non-object is rejected rather than defaulted. ConfigSerializer.applyValue logs the
        // exception and the option keeps its current value.
        if (!json.isJsonObject()) throw new JsonParseException("Liquid glass must be an object");
        JsonObject object = json.getAsJsonObject();

        // Each missing member falls back separately, so a partial object mixes file values with
        // POPOVER's. The advanced map is not taken from POPOVER; a missing one loads empty.
        LiquidGlass base = LiquidGlass.POPOVER;
        return new LiquidGlass(
                intOf(object, KEY_BLUR, base.blur()),
                tintOf(object, base.tint()),
                intOf(object, KEY_TINT_STRENGTH, base.tintStrength()),
                intOf(object, KEY_REFRACTION, base.refraction()),
                intOf(object, KEY_SHADOW, base.shadow()),
                intOf(object, KEY_INNER_SHADOW, base.innerShadow()),
                booleanOf(object, KEY_SHADOWS, base.shadows()),
                intOf(object, KEY_CORNER_RADIUS, base.cornerRadius()),
                floatOf(object, KEY_LENS_WIDTH, base.lensWidth()),
                floatOf(object, KEY_FRINGE, base.fringe()),
                advancedOf(object)
        );
    }

    /**
     * The advanced overrides, back into an {@link EnumMap} - skipping any id this build
     * does not know.
     */
    private static Map<GlassParam, Float> advancedOf(JsonObject object) {
        JsonElement advanced = object.get(KEY_ADVANCED);
        if (advanced == null || !advanced.isJsonObject()) return Map.of();
        Map<GlassParam, Float> result = new EnumMap<>(GlassParam.class);
        for (Map.Entry<String, JsonElement> entry : advanced.getAsJsonObject().entrySet()) {
            // An id this build does not know is dropped, and so is an object or array value.
            GlassParam param = GlassParam.byId(entry.getKey());
            if (param == null || !entry.getValue().isJsonPrimitive()) continue;
            if (param.isColor()) {
                // A colour is the hex string the serializer wrote; parse its RGB into the float
                // holding the packed int.
                int rgb = hexOf(entry.getValue().getAsString(), -1);
                if (rgb >= 0) result.put(param, (float) rgb);
            } else if (entry.getValue().getAsJsonPrimitive().isNumber()) {
                result.put(param, entry.getValue().getAsFloat());
            }
        }
        return result;
    }

    /** Parse a {@code #RRGGBB} (or {@code RRGGBB}) hex string to a packed 0xRRGGBB, or {@code fallback}
     *  on anything malformed. */
    private static int hexOf(String text, int fallback) {
        String s = text.trim();
        if (s.startsWith("#")) s = s.substring(1);
        try {
            // Example: "#1E90FF" gives 0x1E90FF, and "FF" gives 0x0000FF. Text too large for an
            // int, such as "FF000000", throws and falls back.
            return Integer.parseInt(s, 16) & 0xFFFFFF;
        } catch (NumberFormatException ignored) {
            return fallback;
        }
    }

    /**
     * A member the file doesn't carry, or one that is not a number, falls back to {@code fallback}.
     * Numbers are read as floats and rounded, so a fractional value is not truncated.
     */
    private static int intOf(JsonObject object, String key, int fallback) {
        // Example: 12.6 rounds to 13. The string "12" is not a number and falls back.
        JsonElement value = object.get(key);
        return value != null && value.isJsonPrimitive() && value.getAsJsonPrimitive().isNumber()
                ? Math.round(value.getAsFloat()) : fallback;
    }

    private static boolean booleanOf(JsonObject object, String key, boolean fallback) {
        // Only a JSON boolean counts; the string "true" falls back.
        JsonElement value = object.get(key);
        return value != null && value.isJsonPrimitive() && value.getAsJsonPrimitive().isBoolean()
                ? value.getAsBoolean() : fallback;
    }

    private static float floatOf(JsonObject object, String key, float fallback) {
        JsonElement element = object.get(key);
        return element != null && element.isJsonPrimitive() && element.getAsJsonPrimitive().isNumber()
                ? element.getAsFloat() : fallback;
    }

    /**
     * A missing or non-primitive tint falls back to {@code fallback}. "theme" loads as the
     * themed sentinel {@code -1}; a packed-RGB integer or a {@code #RRGGBB} hex string loads
     * as a fixed tint. Unparseable text falls back to {@code fallback}.
     */
    private static int tintOf(JsonObject object, int fallback) {
        JsonElement element = object.get(KEY_TINT);
        if (element == null || !element.isJsonPrimitive()) return fallback;
        // A numeric tint is taken unmasked, so a numeric -1 also loads as the themed sentinel.
        if (element.getAsJsonPrimitive().isNumber()) return element.getAsInt();
        String text = element.getAsString().trim();
        // Matched ignoring case, so "Theme" also follows the theme.
        if (THEME.equalsIgnoreCase(text)) return LiquidGlass.THEME_TINT;
        if (text.startsWith("#")) text = text.substring(1);
        try {
            // Not masked, unlike hexOf. "#1E90FF" gives 0x1E90FF, and eight digits above 7FFFFFFF
            // fall back.
            return Integer.parseInt(text, 16);
        } catch (NumberFormatException ignored) {
            return fallback;
        }
    }
}
