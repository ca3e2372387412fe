// Stand-in for the game's tag reference (net.minecraft.tags.TagKey): only what this project calls.
package net.minecraft.tags;

import net.minecraft.resources.Identifier;

public record TagKey<T>(Identifier location) {
}
