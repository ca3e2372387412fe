/*
 * Converts a PixelGrid to and from a JSON object holding its edge length in cells and a flat array
 * of colour ints in row-major order. Serialization walks every cell with y outer and x inner.
 * Deserialization looks the edge up among the Resolution constants, builds a grid of that
 * resolution and fills it from the array index by index. Both directions share the two key
 * constants, so renaming one changes the stored format for reading and writing alike.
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

import main.walksy.lib.api.config.value.PixelGrid;

/**
 * Codec for {@link PixelGrid}: its edge in cells and its cells row by row as {@code 0xAARRGGBB}
 * numbers, 0 for empty.
 * <pre>{@code
 * { "cells": 8, "colors": [0, -1, ...] }
 * }</pre>
 */
public final class PixelGridAdapter implements JsonSerializer<PixelGrid>, JsonDeserializer<PixelGrid> {

    private static final String KEY_CELLS = "cells";
    private static final String KEY_COLORS = "colors";

    @Override
    public JsonElement serialize(PixelGrid src, Type typeOfSrc, JsonSerializationContext context) {
        JsonObject object = new JsonObject();
        // Width and height are not written; on reading they come from the grid that the matching
        // Resolution builds.
        object.addProperty(KEY_CELLS, src.getResolution().cells());
        JsonArray colors = new JsonArray();
        // Row-major order puts cell (x, y) at index y * width + x, so with width 8 the cell (3, 2)
        // lands at index 19, which is how deserialize splits it back.
        for (int y = 0; y < src.getHeight(); y++) {
            for (int x = 0; x < src.getWidth(); x++) {
                colors.add(src.getColor(x, y));
            }
        }
        object.add(KEY_COLORS, colors);
        return object;
    }

    @Override
    public PixelGrid deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
            throws JsonParseException {
        if (!json.isJsonObject()) throw new JsonParseException("A pixel grid must be an object");
        JsonObject object = json.getAsJsonObject();
        PixelGrid.Resolution resolution = resolutionOf(object.get(KEY_CELLS));
        PixelGrid grid = PixelGrid.create(resolution).build();
        JsonElement colors = object.get(KEY_COLORS);
        // A missing or non-array colors member is not an error: the grid is returned as build()
        // left it.
        if (colors != null && colors.isJsonArray()) {
            JsonArray array = colors.getAsJsonArray();
            // Cells past the end of a short array stay empty; extra entries are ignored.
            for (int i = 0; i < Math.min(array.size(), grid.getWidth() * grid.getHeight()); i++) {
                // Index i maps back to x = i % width and y = i / width; with width 8, index 19
                // gives (3, 2).
                grid.setColor(i % grid.getWidth(), i / grid.getWidth(), array.get(i).getAsInt());
            }
        }
        return grid;
    }

    private static PixelGrid.Resolution resolutionOf(JsonElement cells) {
        // Matches the stored count against each Resolution's cells(); a missing, non-numeric or
        // unlisted count falls through to the exception, whose message shows the raw element, or
        // "null" when the key is absent.
        if (cells != null && cells.isJsonPrimitive() && cells.getAsJsonPrimitive().isNumber()) {
            for (PixelGrid.Resolution resolution : PixelGrid.Resolution.values()) {
                if (resolution.cells() == cells.getAsInt()) return resolution;
            }
        }
        throw new JsonParseException("Unknown pixel grid size: " + cells);
    }
}
