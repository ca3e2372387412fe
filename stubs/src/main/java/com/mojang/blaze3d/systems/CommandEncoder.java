// Stand-in for the game's command encoder (com.mojang.blaze3d.systems.CommandEncoder): buffer writes and maps
// act on the stand-in buffer contents; texture commands are accepted.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.GpuTextureView;

import java.nio.ByteBuffer;
import java.util.OptionalInt;
import java.util.function.Supplier;

public final class CommandEncoder {
    private final GpuDevice device;

    CommandEncoder(GpuDevice device) {
        this.device = device;
    }

    public RenderPass createRenderPass(Supplier<String> label, GpuTextureView colorTarget, OptionalInt clearColor) {
        return new RenderPass(device, colorTarget);
    }

    /** Copies {@code data}'s remaining bytes to the start of the slice. */
    public void writeToBuffer(GpuBufferSlice slice, ByteBuffer data) {
        slice.contents().put(data);
    }

    public GpuBufferSlice.MappedView mapBuffer(GpuBufferSlice slice, boolean read, boolean write) {
        return new GpuBufferSlice.MappedView(slice.contents());
    }

    public void clearColorTexture(GpuTexture texture, int argb) {
    }

    public void copyTextureToTexture(GpuTexture source, GpuTexture destination, int mipLevel,
                                     int destX, int destY, int sourceX, int sourceY, int width, int height) {
    }

    public void writeToTexture(GpuTexture texture, NativeImage image) {
    }
}
