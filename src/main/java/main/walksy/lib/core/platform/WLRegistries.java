/*
 * Reads a sound event's id straight from its location, with no registry lookup.
 */
package main.walksy.lib.core.platform;

import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;

/**
 * Ids of the game's registered objects.
 */
public final class WLRegistries {

    private WLRegistries() {
    }

    public static Identifier soundId(SoundEvent sound) {
        return sound.location();
    }
}
