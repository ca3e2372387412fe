// Stand-in for the game's render target (com.mojang.blaze3d.pipeline.RenderTarget): a colour texture and its view.
package com.mojang.blaze3d.pipeline;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.GpuTextureView;
import com.mojang.blaze3d.textures.TextureFormat;

public class RenderTarget {
    public final int width;
    public final int height;
    private final GpuTextureView colorTextureView;

    public RenderTarget(String label, int width, int height) {
        this.width = width;
        this.height = height;
        // Only a colour texture is made here, while the game's render target can also own a depth
        // texture.
        GpuTexture colorTexture = RenderSystem.getDevice().createTexture(() -> label, GpuTexture.USAGE_TEXTURE_BINDING
                | GpuTexture.USAGE_RENDER_ATTACHMENT | GpuTexture.USAGE_COPY_SRC | GpuTexture.USAGE_COPY_DST,
                TextureFormat.RGBA8, width, height);
        colorTextureView = RenderSystem.getDevice().createTextureView(colorTexture);
    }

    public GpuTextureView getColorTextureView() {
        return colorTextureView;
    }
}
