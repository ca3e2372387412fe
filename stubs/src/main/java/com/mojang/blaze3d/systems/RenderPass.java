// Stand-in for the game's render pass (com.mojang.blaze3d.systems.RenderPass): keeps the pass state and logs each
// draw with it on the device.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.textures.GpuSampler;
import com.mojang.blaze3d.textures.GpuTextureView;

import java.util.LinkedHashMap;
import java.util.Map;

public final class RenderPass implements AutoCloseable {
    private final GpuDevice device;
    private final GpuTextureView colorTarget;
    private RenderPipeline pipeline;
    private final Map<String, Object> bindings = new LinkedHashMap<>();
    private int[] scissor;
    private GpuBuffer vertexBuffer;

    RenderPass(GpuDevice device, GpuTextureView colorTarget) {
        this.device = device;
        this.colorTarget = colorTarget;
    }

    public void setPipeline(RenderPipeline pipeline) {
        this.pipeline = pipeline;
    }

    public void setUniform(String name, GpuBufferSlice slice) {
        bindings.put(name, slice);
    }

    public void setUniform(String name, GpuBuffer buffer) {
        bindings.put(name, buffer.slice(0, buffer.size()));
    }

    /**
     * The sampler is dropped and only the view is recorded, whereas the game binds the sampler
     * along with the texture.
     */
    public void bindTexture(String name, GpuTextureView view, GpuSampler sampler) {
        bindings.put(name, view);
    }

    public void enableScissor(int x, int y, int width, int height) {
        scissor = new int[] {x, y, width, height};
    }

    public void disableScissor() {
        scissor = null;
    }

    /**
     * The slot is ignored and a single buffer is kept, unlike the game's pass, which binds the
     * buffer to that slot.
     */
    public void setVertexBuffer(int slot, GpuBuffer buffer) {
        vertexBuffer = buffer;
    }

    public void draw(int firstVertex, int vertexCount) {
        if (pipeline == null) throw new IllegalStateException("No pipeline set on the pass into " + colorTarget.texture());
        device.logDraw(new GpuDevice.Draw(pipeline, colorTarget, Map.copyOf(bindings), scissor, vertexBuffer, firstVertex, vertexCount));
    }

    @Override
    public void close() {
    }
}
