/*
 * Stores a sprite option's value in JSON as a plain string, the sprite's file name, and reads it
 * back into a wrapper that holds only that name.
 */
package main.walksy.lib.core.config.serialization.adapters;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.JsonPrimitive;

import java.lang.reflect.Type;

import main.walksy.lib.core.utils.IdentifierWrapper;

/**
 * Writes an {@link IdentifierWrapper} as its file name; the texture id is rebuilt after loading.
 */
public final class IdentifierWrapperAdapter implements JsonSerializer<IdentifierWrapper>, JsonDeserializer<IdentifierWrapper> {

    @Override
    public JsonElement serialize(IdentifierWrapper src, Type typeOfSrc, JsonSerializationContext context) {
        // Only the file name is saved; SpriteCache resolves it inside its sprites folder when the
        // texture is loaded.
        return new JsonPrimitive(src.getFileName());
    }

    @Override
    public IdentifierWrapper deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
            throws JsonParseException {
        // Arrays and objects are rejected, but any primitive is accepted and taken as text, so the
        // number 7 becomes the file name "7".
        if (!json.isJsonPrimitive()) throw new JsonParseException("A sprite must be a file name");
        return new IdentifierWrapper(json.getAsString());
    }
}
