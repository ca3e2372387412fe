package main.walksy.lib.core.sound;

import java.util.ArrayList;
import java.util.List;

import main.walksy.lib.api.sound.SoundAttributor;

import net.minecraft.core.Holder;
import net.minecraft.sounds.SoundEvent;

/**
 * Every registered {@link SoundAttributor}: each sound the client plays is handed to all of them.
 */
public final class SoundAttributors {

    private final List<SoundAttributor<?>> attributors = new ArrayList<>();

    public void add(SoundAttributor<?> attributor) {
        this.attributors.add(attributor);
    }

    public void onSound(Holder<SoundEvent> sound, double x, double y, double z) {
        for (SoundAttributor<?> attributor : this.attributors) {
            attributor.onSound(sound, x, y, z);
        }
    }

    /** Ages every attributor's records by one tick. */
    public void tick() {
        for (SoundAttributor<?> attributor : this.attributors) {
            attributor.tick();
        }
    }

    /** Drops every record, keeping the attributors registered. */
    public void clear() {
        for (SoundAttributor<?> attributor : this.attributors) {
            attributor.clear();
        }
    }
}
