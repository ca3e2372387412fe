/*
 * Converts a PixelGridAnimation to and from a JSON object holding a frames array plus speed, size
 * and x/y offset numbers. Each frame is handed to the Gson context as a PixelGrid, so it goes
 * through whatever adapter that Gson instance has registered for the type. On reading, the frames
 * array is required, while each of the four scalars falls back to a default when absent: speed 0,
 * size 1 and both offsets 0.
 */
package main.walksy.lib.core.config.serialization.adapters;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import main.walksy.lib.api.config.value.PixelGrid;
import main.walksy.lib.api.config.value.PixelGridAnimation;

/**
 * Codec for {@link PixelGridAnimation}; each frame goes through {@link PixelGridAdapter}.
 * <pre>{@code
 * { "frames": [ ... ], "speed": 16, "size": 2.0, "offsetX": 0.0, "offsetY": 0.0 }
 * }</pre>
 */
public final class PixelGridAnimationAdapter implements JsonSerializer<PixelGridAnimation>, JsonDeserializer<PixelGridAnimation> {

    private static final String KEY_FRAMES = "frames";
    private static final String KEY_SPEED = "speed";
    private static final String KEY_SIZE = "size";
    private static final String KEY_OFFSET_X = "offsetX";
    private static final String KEY_OFFSET_Y = "offsetY";

    @Override
    public JsonElement serialize(PixelGridAnimation src, Type typeOfSrc, JsonSerializationContext context) {
        JsonObject object = new JsonObject();
        JsonArray frames = new JsonArray();
        // Frames are written in the order getFrames yields them and read back in array order, so
        // frame order survives a round trip.
        for (PixelGrid frame : src.getFrames()) frames.add(context.serialize(frame, PixelGrid.class));
        object.add(KEY_FRAMES, frames);
        object.addProperty(KEY_SPEED, src.getAnimationSpeed());
        object.addProperty(KEY_SIZE, src.getSize());
        object.addProperty(KEY_OFFSET_X, src.getOffsetX());
        object.addProperty(KEY_OFFSET_Y, src.getOffsetY());
        return object;
    }

    @Override
    public PixelGridAnimation deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
            throws JsonParseException {
        if (!json.isJsonObject()) throw new JsonParseException("A pixel animation must be an object");
        JsonObject object = json.getAsJsonObject();
        // Only frames is mandatory; an empty array passes this check and reaches the constructor
        // as an empty list.
        if (!object.has(KEY_FRAMES) || !object.get(KEY_FRAMES).isJsonArray()) {
            throw new JsonParseException("A pixel animation needs a frames array");
        }
        List<PixelGrid> frames = new ArrayList<>();
        for (JsonElement frame : object.getAsJsonArray(KEY_FRAMES)) {
            // A frame that fails to parse, such as one with an unknown cell count, throws out of
            // this loop and aborts the whole animation rather than being skipped.
            frames.add(context.deserialize(frame, PixelGrid.class));
        }
        // Defaults apply only when a key is absent; a key that is present but holds JSON null or
        // an object makes its getAs call throw instead of falling back. For example {"frames": [],
        // "size": 3} gives speed 0, size 3 and both offsets 0.
        return new PixelGridAnimation(frames,
                object.has(KEY_SPEED) ? object.get(KEY_SPEED).getAsInt() : 0,
                object.has(KEY_SIZE) ? object.get(KEY_SIZE).getAsFloat() : 1f,
                object.has(KEY_OFFSET_X) ? object.get(KEY_OFFSET_X).getAsDouble() : 0d,
                object.has(KEY_OFFSET_Y) ? object.get(KEY_OFFSET_Y).getAsDouble() : 0d);
    }
}
