/*
 * Converts an ItemInventory to and from a JSON object keyed by slot index. Each item goes through
 * whatever adapter the context has for ItemSpec, only the filled slots in the map are written, and
 * reading rebuilds the map from every key.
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
import java.util.HashMap;
import java.util.Map;

import main.walksy.lib.api.config.value.ItemInventory;
import main.walksy.lib.api.config.value.ItemSpec;

/**
 * Codec for {@link ItemInventory}: each filled slot by its index, the item written field by field.
 * <pre>{@code
 * { "0": { "itemId": "minecraft:stone", "count": 64, ... } }
 * }</pre>
 */
public final class ItemInventoryAdapter implements JsonSerializer<ItemInventory>, JsonDeserializer<ItemInventory> {

    @Override
    public JsonElement serialize(ItemInventory src, Type typeOfSrc, JsonSerializationContext context) {
        JsonObject object = new JsonObject();
        // Slot 3 is written under the key "3", which parseInt reads back as 3; the keys come out
        // in the slot map's own iteration order.
        src.slots().forEach((slot, item) -> object.add(String.valueOf(slot), context.serialize(item, ItemSpec.class)));
        return object;
    }

    @Override
    public ItemInventory deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
            throws JsonParseException {
        if (!json.isJsonObject()) throw new JsonParseException("An inventory must be an object");
        Map<Integer, ItemSpec> slots = new HashMap<>();
        for (Map.Entry<String, JsonElement> entry : json.getAsJsonObject().entrySet()) {
            try {
                // A key that is not a decimal integer, such as "a", ends the whole read, and its
                // NumberFormatException is rethrown as a JsonParseException. An empty object gives
                // an inventory with no slots.
                slots.put(Integer.parseInt(entry.getKey()), context.deserialize(entry.getValue(), ItemSpec.class));
            } catch (NumberFormatException e) {
                throw new JsonParseException("Not a slot index: " + entry.getKey());
            }
        }
        return new ItemInventory(slots);
    }
}
