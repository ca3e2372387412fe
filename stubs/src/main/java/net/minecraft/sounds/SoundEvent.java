// Stand-in for the game's sound event (net.minecraft.sounds.SoundEvent): only what this project calls.
package net.minecraft.sounds;

import net.minecraft.resources.Identifier;

public record SoundEvent(Identifier location) {
}
