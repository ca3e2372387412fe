// Stand-in for the game's render pass (com.mojang.blaze3d.systems.RenderPass): accepts the pass state and counts
// each draw on the device.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.textures.GpuSampler;
import com.mojang.blaze3d.textures.GpuTextureView;

public final class RenderPass implements AutoCloseable {
    private final GpuDevice device;
    private final GpuTextureView colorTarget;
    private RenderPipeline pipeline;

    RenderPass(GpuDevice device, GpuTextureView colorTarget) {
        this.device = device;
        this.colorTarget = colorTarget;
    }

    public void setPipeline(RenderPipeline pipeline) {
        this.pipeline = pipeline;
    }

    public void setUniform(String name, GpuBufferSlice slice) {
    }

    public void setUniform(String name, GpuBuffer buffer) {
    }

    public void bindTexture(String name, GpuTextureView view, GpuSampler sampler) {
    }

    public void enableScissor(int x, int y, int width, int height) {
    }

    public void disableScissor() {
    }

    public void setVertexBuffer(int slot, GpuBuffer buffer) {
    }

    public void draw(int firstVertex, int vertexCount) {
        if (pipeline == null) throw new IllegalStateException("No pipeline set on the pass into " + colorTarget.texture());
        device.countDraw();
    }

    @Override
    public void close() {
    }
}
