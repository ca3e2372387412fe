// Stand-in for the game's sprite reference (net.minecraft.client.resources.model.sprite.SpriteId): an atlas and a
// sprite name in it.
package net.minecraft.client.resources.model.sprite;

import net.minecraft.resources.Identifier;

public record SpriteId(Identifier atlasLocation, Identifier texture) {
}
