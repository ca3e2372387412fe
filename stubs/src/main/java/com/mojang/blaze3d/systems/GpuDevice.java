// Stand-in for the game's render device (com.mojang.blaze3d.systems.GpuDevice): creates the stand-in buffers,
// textures and encoders and counts the draws made through them. Nothing reaches a real GPU.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.GpuTextureView;
import com.mojang.blaze3d.textures.TextureFormat;

import java.nio.ByteBuffer;
import java.util.HashSet;
import java.util.Set;
import java.util.function.Supplier;

public final class GpuDevice {
    private final Set<RenderPipeline> compiled = new HashSet<>();
    private int draws;

    GpuDevice() {
    }

    public GpuBuffer createBuffer(Supplier<String> label, int usage, int size) {
        return new GpuBuffer(label, usage, size);
    }

    /** A buffer holding a copy of {@code data}'s remaining bytes. */
    public GpuBuffer createBuffer(Supplier<String> label, int usage, ByteBuffer data) {
        GpuBuffer buffer = new GpuBuffer(label, usage, data.remaining());
        buffer.slice(0, buffer.size()).contents().put(data.duplicate());
        return buffer;
    }

    public GpuTexture createTexture(Supplier<String> label, int usage, TextureFormat format, int width, int height) {
        return new GpuTexture(label, usage, format, width, height);
    }

    public GpuTextureView createTextureView(GpuTexture texture) {
        return new GpuTextureView(texture);
    }

    public CommandEncoder createCommandEncoder() {
        return new CommandEncoder(this);
    }

    public void precompilePipeline(RenderPipeline pipeline) {
        compiled.add(pipeline);
    }

    public boolean isCompiled(RenderPipeline pipeline) {
        return compiled.contains(pipeline);
    }

    /** Draw calls made through every render pass so far. */
    public int drawCount() {
        return draws;
    }

    void countDraw() {
        draws++;
    }
}
