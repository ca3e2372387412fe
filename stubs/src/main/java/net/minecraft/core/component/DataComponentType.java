// Stand-in for the game's item data component type (net.minecraft.core.component.DataComponentType): only what this project calls.
package net.minecraft.core.component;

public record DataComponentType<T>(String name) {
}
