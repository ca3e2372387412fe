// Stand-in for the game's per-draw transform uniforms (net.minecraft.client.renderer.DynamicUniforms): each write
// gets its own 64-byte uniform slice holding the model-view matrix.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.systems.RenderSystem;

import org.joml.Matrix4fc;

public final class DynamicUniforms {
    private static final int TRANSFORM_SIZE = 64;

    public GpuBufferSlice writeTransform(Matrix4fc modelView) {
        GpuBuffer buffer = RenderSystem.getDevice().createBuffer(() -> "Dynamic transforms",
                GpuBuffer.USAGE_UNIFORM, TRANSFORM_SIZE);
        GpuBufferSlice slice = buffer.slice(0, TRANSFORM_SIZE);
        modelView.get(slice.contents());
        return slice;
    }
}
