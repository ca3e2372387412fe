// Stand-in for the game's block model lookup (net.minecraft.client.renderer.block.BlockModelShaper): a block's
// particle sprite is its own texture, block/<block path>, in the blocks atlas.
package net.minecraft.client.renderer.block;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.state.BlockState;

public class BlockModelShaper {

    public TextureAtlasSprite getParticleIcon(BlockState state) {
        TextureAtlas atlas = (TextureAtlas) Minecraft.getInstance().getTextureManager().getTexture(TextureAtlas.LOCATION_BLOCKS);
        Identifier id = BuiltInRegistries.BLOCK.getKey(state.getBlock());
        return atlas.getSprite(id == null ? Identifier.withDefaultNamespace("missingno") : id.withPrefix("block/"));
    }
}
