// Stand-in for the game's CPU-backed texture (net.minecraft.client.renderer.texture.DynamicTexture): keeps its
// NativeImage and uploads it to a texture of the same size.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.function.Supplier;

import org.jetbrains.annotations.Nullable;

public class DynamicTexture extends AbstractTexture {
    @Nullable
    private NativeImage pixels;

    public DynamicTexture(Supplier<String> label, NativeImage pixels) {
        // Kept after the texture is made: making it first closes whatever this texture held.
        createTexture(label, pixels.getWidth(), pixels.getHeight());
        this.pixels = pixels;
        upload();
    }

    private void upload() {
        if (pixels != null) RenderSystem.getDevice().createCommandEncoder().writeToTexture(texture, pixels);
    }

    @Nullable
    public NativeImage getPixels() {
        return pixels;
    }

    @Override
    public void close() {
        if (pixels != null) {
            pixels.close();
            pixels = null;
        }
        super.close();
    }
}
