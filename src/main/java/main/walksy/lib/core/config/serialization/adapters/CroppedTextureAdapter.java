/*
 * Converts a CroppedTexture to and from a JSON object holding the texture id and four crop
 * fractions. Reading is lenient, so an object whose fractions are missing or not numbers still
 * yields a texture.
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

import main.walksy.lib.api.config.value.CroppedTexture;

import net.minecraft.resources.Identifier;

/**
 * Codec for {@link CroppedTexture}:
 * <pre>{@code
 * { "texture": "walksylib:imported/1", "u0": 0.25, "v0": 0.0, "u1": 0.75, "v1": 1.0 }
 * }</pre>
 * {@link CroppedTexture#NONE} is written without a texture and reads back as {@code NONE}.
 */
public final class CroppedTextureAdapter implements JsonSerializer<CroppedTexture>, JsonDeserializer<CroppedTexture> {

    private static final String KEY_TEXTURE = "texture";

    @Override
    public JsonElement serialize(CroppedTexture src, Type typeOfSrc, JsonSerializationContext context) {
        JsonObject object = new JsonObject();
        // An empty texture is written as {}, which deserialize turns back into NONE because the
        // texture key is absent.
        if (src.isEmpty()) return object;
        // The id is written through the context, so whatever adapter is registered for Identifier
        // decides its form.
        object.add(KEY_TEXTURE, context.serialize(src.texture(), Identifier.class));
        object.addProperty("u0", src.u0());
        object.addProperty("v0", src.v0());
        object.addProperty("u1", src.u1());
        object.addProperty("v1", src.v1());
        return object;
    }

    @Override
    public CroppedTexture deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
            throws JsonParseException {
        if (!json.isJsonObject()) throw new JsonParseException("A cropped texture must be an object");
        JsonObject object = json.getAsJsonObject();
        // Any object without a texture key reads as NONE, whatever fractions it holds.
        if (!object.has(KEY_TEXTURE)) return CroppedTexture.NONE;
        Identifier texture = context.deserialize(object.get(KEY_TEXTURE), Identifier.class);
        return new CroppedTexture(texture, fraction(object, "u0", 0f), fraction(object, "v0", 0f),
                fraction(object, "u1", 1f), fraction(object, "v1", 1f));
    }

    /**
     * Gives the key's number, or fallback when the key is absent or not a number. For example,
     * {"texture": ..., "u0": 0.25} reads as u0 0.25, v0 0, u1 1 and v1 1, which is the full
     * texture to the right of the quarter mark.
     */
    private static float fraction(JsonObject object, String key, float fallback) {
        JsonElement value = object.get(key);
        return value != null && value.isJsonPrimitive() && value.getAsJsonPrimitive().isNumber()
                ? value.getAsFloat() : fallback;
    }
}
