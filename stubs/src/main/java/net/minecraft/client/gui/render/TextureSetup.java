// Stand-in for the game's GUI texture binding (net.minecraft.client.gui.render.TextureSetup): at most one texture
// with its sampler.
package net.minecraft.client.gui.render;

import com.mojang.blaze3d.textures.GpuSampler;
import com.mojang.blaze3d.textures.GpuTextureView;

import org.jetbrains.annotations.Nullable;

public record TextureSetup(@Nullable GpuTextureView texture0, @Nullable GpuSampler sampler0) {
    private static final TextureSetup NO_TEXTURE = new TextureSetup(null, null);

    public static TextureSetup noTexture() {
        return NO_TEXTURE;
    }

    public static TextureSetup singleTexture(GpuTextureView texture, GpuSampler sampler) {
        return new TextureSetup(texture, sampler);
    }
}
