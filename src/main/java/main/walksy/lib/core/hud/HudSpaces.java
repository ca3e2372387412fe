package main.walksy.lib.core.hud;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import main.walksy.lib.api.config.Config;

/**
 * Every hud space the installed mods claimed, and the saved layout they are placed by.
 */
public final class HudSpaces {

    /** In draw order: the last one is drawn on top. */
    private final List<HudSpace> spaces = new ArrayList<>();
    /** Set when a placement changed since the layout was last saved. */
    private boolean dirty;

    /** Claims a space for every hud handle in {@code config}'s options, under {@code modId}. */
    public void registerFrom(String modId, Config config) {
        throw new UnsupportedOperationException("TODO");
    }

    /** Logs every hud handle that no mod's config claimed. */
    public void warnUnregistered() {
        throw new UnsupportedOperationException("TODO");
    }

    /** Writes the layout if a placement changed. */
    public void save() {
        throw new UnsupportedOperationException("TODO");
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
}
