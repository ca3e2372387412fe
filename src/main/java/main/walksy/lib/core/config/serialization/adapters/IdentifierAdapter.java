/*
 * Converts a Minecraft Identifier to and from a JSON string, and throws on input that does not
 * parse as one.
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

import net.minecraft.resources.Identifier;

/**
 * Writes an {@link Identifier} as its {@code namespace:path} text.
 */
public final class IdentifierAdapter implements JsonSerializer<Identifier>, JsonDeserializer<Identifier> {

    @Override
    public JsonElement serialize(Identifier src, Type typeOfSrc, JsonSerializationContext context) {
        return new JsonPrimitive(src.toString());
    }

    @Override
    public Identifier deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
            throws JsonParseException {
        // Non-primitives go straight to null, and tryParse gives null for text that is not a valid
        // identifier, so both cases reach the one throw below; a JSON number is read as its text.
        Identifier id = json.isJsonPrimitive() ? Identifier.tryParse(json.getAsString()) : null;
        if (id == null) throw new JsonParseException("Not an identifier: " + json);
        return id;
    }
}
