// Stand-in for the game's registry entry reference (net.minecraft.core.Holder): only what this project calls.
package net.minecraft.core;

public interface Holder<T> {
    T value();
}
