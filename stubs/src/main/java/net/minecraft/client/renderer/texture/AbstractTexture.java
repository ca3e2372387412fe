// Stand-in for the game's texture base (net.minecraft.client.renderer.texture.AbstractTexture): a GPU texture, its
// view and its sampler.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.FilterMode;
import com.mojang.blaze3d.textures.GpuSampler;
import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.GpuTextureView;
import com.mojang.blaze3d.textures.TextureFormat;

import java.util.function.Supplier;

/**
 * Holds one GPU texture, its view and a nearest, clamp-to-edge sampler; createTexture closes any
 * earlier pair first, and close nulls both, so a repeat close does nothing.
 */
public abstract class AbstractTexture implements AutoCloseable {
    protected GpuTexture texture;
    protected GpuTextureView textureView;
    protected GpuSampler sampler = RenderSystem.getSamplerCache().getClampToEdge(FilterMode.NEAREST);

    /** Replaces the GPU texture with a sampled, copy-target RGBA texture of this size. */
    protected void createTexture(Supplier<String> label, int width, int height) {
        close();
        texture = RenderSystem.getDevice().createTexture(label,
                GpuTexture.USAGE_TEXTURE_BINDING | GpuTexture.USAGE_COPY_DST, TextureFormat.RGBA8, width, height);
        textureView = RenderSystem.getDevice().createTextureView(texture);
    }

    public GpuTexture getTexture() {
        return texture;
    }

    public GpuTextureView getTextureView() {
        return textureView;
    }

    public GpuSampler getSampler() {
        return sampler;
    }

    @Override
    public void close() {
        if (texture != null) {
            textureView.close();
            texture.close();
            texture = null;
            textureView = null;
        }
    }
}
