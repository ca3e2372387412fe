package main.walksy.lib.core.config.serialization.adapters;

import com.mojang.blaze3d.platform.InputConstants;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.JsonPrimitive;

import java.lang.reflect.Type;

import main.walksy.lib.api.config.value.WLKeyMapping;

/**
 * Writes a {@link WLKeyMapping} as the name of its current key, e.g. {@code "key.keyboard.g"}.
 * It reads back as a detached mapping on that key, which the key-bind option copies onto its
 * live mapping.
 */
public final class WLKeyMappingAdapter implements JsonSerializer<WLKeyMapping>, JsonDeserializer<WLKeyMapping> {

    @Override
    public JsonElement serialize(WLKeyMapping src, Type typeOfSrc, JsonSerializationContext context) {
        return new JsonPrimitive(src.currentKey().getName());
    }

    @Override
    public WLKeyMapping deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
            throws JsonParseException {
        if (!json.isJsonPrimitive()) throw new JsonParseException("A key bind must be a key name");
        return WLKeyMapping.ofKey(InputConstants.getKey(json.getAsString()));
    }
}
