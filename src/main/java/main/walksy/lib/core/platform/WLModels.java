package main.walksy.lib.core.platform;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.world.level.block.Block;

/**
 * Reads the game's baked models.
 */
public final class WLModels {

    private WLModels() {
    }

    /** The sprite the block's default state uses for its particles. */
    public static TextureAtlasSprite particleSprite(Block block) {
        return Minecraft.getInstance().getModelManager().getBlockModelShaper()
                .getParticleIcon(block.defaultBlockState());
    }
}
