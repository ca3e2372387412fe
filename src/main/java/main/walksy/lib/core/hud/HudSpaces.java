package main.walksy.lib.core.hud;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import main.walksy.lib.api.config.Config;
import main.walksy.lib.api.config.PathUtils;
import main.walksy.lib.api.config.option.Option;
import main.walksy.lib.core.WalksyLib;
import main.walksy.lib.core.config.serialization.ConfigSerializer;
import main.walksy.lib.core.render.WLGraphics2D;
import main.walksy.lib.core.render.WLRenderSystem;

import org.jetbrains.annotations.Nullable;

/**
 * Every hud space the installed mods claimed, and the saved layout they are placed by.
 *
 * <p>The layout file maps each space's id to its anchor, offset and scale. An entry written
 * before placements were anchored holds the top-left as screen fractions ({@code x}, {@code y})
 * instead; it is resolved on the space's first read against a real screen. Entries no installed
 * mod claims are kept, so a placement survives a mod being left out for a while.
 */
public final class HudSpaces {

    private static final String FILE_NAME = "hud";

    /** In draw order: the last one is drawn on top. */
    private final List<HudSpace> spaces = new ArrayList<>();
    /** Set when a placement changed since the layout was last saved. */
    private boolean dirty;
    /** The layout as last read or written, by space id; null until first needed. */
    private @Nullable JsonObject layout;

    /** Claims a space for every hud handle in {@code config}'s options, under {@code modId}. */
    public void registerFrom(String modId, Config config) {
        boolean wasDirty = this.dirty;
        config.options().forEach(option -> this.claim(modId, option));
        // Applying the saved layout is not a change to save.
        this.dirty = wasDirty;
    }

    private void claim(String modId, Option<?> option) {
        String name = option.getHudName();
        if (name == null || option.getHudElement() == null) return;
        String id = modId + ":" + name;
        HudSpace space = this.byId(id);
        if (space == null) {
            // A typed handle the mod holds is bound rather than replaced, so the mod reads the
            // same placement the editor moves.
            HudSpace handle = option.getHudSpace();
            space = handle != null && !handle.isBound() ? handle : new HudSpace(id, name, option.getHudElement());
            space.bind(id);
            JsonElement saved = this.layout().get(id);
            if (saved != null && saved.isJsonObject()) place(space, saved.getAsJsonObject());
            this.spaces.add(space);
        }
        option.setHudSpace(space);
    }

    private static void place(HudSpace space, JsonObject saved) {
        if (saved.has("anchorX")) {
            space.setAnchored(number(saved, "anchorX", 0.5f), number(saved, "anchorY", 0.5f),
                    number(saved, "offsetX", 0f), number(saved, "offsetY", 0f));
        } else if (saved.has("x")) {
            space.setLegacyFraction(number(saved, "x", 0f), number(saved, "y", 0f));
        }
        space.resize(number(saved, "scale", 1f));
    }

    private static float number(JsonObject object, String key, float fallback) {
        JsonElement value = object.get(key);
        return value != null && value.isJsonPrimitive() && value.getAsJsonPrimitive().isNumber() ? value.getAsFloat() : fallback;
    }

    private @Nullable HudSpace byId(String id) {
        for (HudSpace space : this.spaces) {
            if (id.equals(space.id())) return space;
        }
        return null;
    }

    /** Logs every hud handle that no mod's config claimed. */
    public void warnUnregistered() {
        for (Map.Entry<String, JsonElement> entry : this.layout().entrySet()) {
            if (this.byId(entry.getKey()) == null) {
                WalksyLib.getLogger().err("No installed mod claims the hud space " + entry.getKey() + "; its placement is kept");
            }
        }
    }

    /** Writes the layout if a placement changed. */
    public void save() {
        if (!this.dirty) return;
        JsonObject layout = this.layout();
        for (HudSpace space : this.spaces) {
            JsonObject entry = new JsonObject();
            if (space.isLegacy()) {
                // Never shown on a real screen yet, so the fraction stays as it was saved.
                entry.addProperty("x", space.legacyX());
                entry.addProperty("y", space.legacyY());
            } else {
                entry.addProperty("anchorX", space.anchorX());
                entry.addProperty("anchorY", space.anchorY());
                entry.addProperty("offsetX", space.offsetX());
                entry.addProperty("offsetY", space.offsetY());
            }
            entry.addProperty("scale", space.scale());
            layout.add(space.id(), entry);
        }
        Path path = PathUtils.ofLibraryDir(FILE_NAME);
        try {
            Files.createDirectories(path.getParent());
            Files.writeString(path, ConfigSerializer.GSON.toJson(layout));
            this.dirty = false;
        } catch (IOException e) {
            WalksyLib.getLogger().err("Could not save the hud layout " + path + ": " + e.getMessage());
        }
    }

    private JsonObject layout() {
        if (this.layout == null) {
            this.layout = new JsonObject();
            Path path = PathUtils.ofLibraryDir(FILE_NAME);
            if (Files.exists(path)) {
                try {
                    JsonElement root = JsonParser.parseString(Files.readString(path));
                    if (root.isJsonObject()) this.layout = root.getAsJsonObject();
                } catch (IOException | RuntimeException e) {
                    WalksyLib.getLogger().err("Could not read the hud layout " + path + ": " + e.getMessage());
                }
            }
        }
        return this.layout;
    }

    public void markDirty() {
        this.dirty = true;
    }

    public boolean isEmpty() {
        return this.spaces.isEmpty();
    }

    /** Every space, in draw order. */
    public List<HudSpace> all() {
        return Collections.unmodifiableList(this.spaces);
    }

    /**
     * Draws every visible space on the game's hud, once a frame. Nothing is drawn while the hud
     * is hidden or the hud editor, which draws the spaces itself, is open.
     */
    public void render(WLGraphics2D graphics) {
        if (this.spaces.isEmpty() || graphics.context().hudHidden() || HudEditScreen.isOpen()) return;
        WLRenderSystem.beginHud();
        try {
            for (HudSpace space : this.spaces) {
                if (space.visible()) space.render(graphics, false);
            }
        } finally {
            WLRenderSystem.endHud();
        }
    }
}
