package main.walksy.lib.core.config.serialization;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import main.walksy.lib.api.config.PathUtils;
import main.walksy.lib.core.WalksyLib;

/**
 * The colour picker's saved swatches, newest first, kept in their own file and shared by every
 * colour picker. The list holds at most {@value #CAPACITY} colours, one picker row beside the
 * add tile.
 */
public final class FavoriteColors {

    private static final int CAPACITY = 11;

    private final Path file = PathUtils.ofLibraryDir("favorite-colors");
    private final List<Integer> colors = new ArrayList<>();

    public FavoriteColors() {
        if (!Files.exists(file)) return;
        try {
            JsonElement root = JsonParser.parseString(Files.readString(file));
            if (!root.isJsonArray()) return;
            for (JsonElement element : root.getAsJsonArray()) {
                if (element.isJsonPrimitive() && element.getAsJsonPrimitive().isNumber() && colors.size() < CAPACITY) {
                    colors.add(element.getAsInt());
                }
            }
        } catch (IOException | RuntimeException e) {
            WalksyLib.getLogger().err("Could not read the favorite colors " + file + ": " + e.getMessage());
        }
    }

    /** The saved colours as {@code 0xAARRGGBB}, newest first. */
    public List<Integer> get() {
        return Collections.unmodifiableList(colors);
    }

    /** Saves {@code argb} first in the list; a colour saved before moves to the front, and the oldest beyond capacity drops. */
    public void add(int argb) {
        colors.remove(Integer.valueOf(argb));
        colors.addFirst(argb);
        if (colors.size() > CAPACITY) colors.removeLast();
        save();
    }

    /** Removes the colour {@code argb} (a colour, not an index). */
    public void remove(int argb) {
        if (colors.remove(Integer.valueOf(argb))) save();
    }

    private void save() {
        JsonArray array = new JsonArray();
        colors.forEach(array::add);
        try {
            Files.createDirectories(file.getParent());
            Files.writeString(file, array.toString());
        } catch (IOException e) {
            WalksyLib.getLogger().err("Could not save the favorite colors " + file + ": " + e.getMessage());
        }
    }
}
