// Stand-in for the game's render device (com.mojang.blaze3d.systems.GpuDevice): creates the stand-in buffers,
// textures and encoders and counts the draws made through them, keeping the latest with their state. Nothing
// reaches a real GPU.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.GpuTextureView;
import com.mojang.blaze3d.textures.TextureFormat;

import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

public final class GpuDevice {
    private static final int KEPT_DRAWS = 4096;

    private final Deque<Draw> recent = new ArrayDeque<>();
    private int draws;

    /**
     * One draw: its pipeline and target, the uniform slices and texture views bound by name, the
     * scissor ({x, y, width, height}, null for none), the vertex buffer and the vertex range.
     */
    public record Draw(RenderPipeline pipeline, GpuTextureView target, Map<String, Object> bindings, int[] scissor,
                       GpuBuffer vertices, int firstVertex, int vertexCount) {
    }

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

    /** The stand-in compiles no shaders. */
    public void precompilePipeline(RenderPipeline pipeline) {
    }

    /** Draw calls made through every render pass so far. */
    public int drawCount() {
        return draws;
    }

    /** The latest draws, oldest first; the last {@code count} of them when fewer are asked for. */
    public List<Draw> lastDraws(int count) {
        List<Draw> all = new ArrayList<>(recent);
        return all.subList(Math.max(0, all.size() - count), all.size());
    }

    void logDraw(Draw draw) {
        draws++;
        recent.addLast(draw);
        if (recent.size() > KEPT_DRAWS) recent.removeFirst();
    }
}
