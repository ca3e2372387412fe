// Stand-in for the game's sound categories (net.minecraft.sounds.SoundSource): only what this project reaches.
package net.minecraft.sounds;

public enum SoundSource {
    PLAYERS
}
