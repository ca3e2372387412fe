/*
 * Keeps a zero-filled native-memory copy of a uniform block alongside a GPU buffer created from
 * it; map() hands out a staging WLMapping whose close() copies the first size bytes to the GPU,
 * and close() releases both.
 */
package main.walksy.lib.core.render.gpu;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.systems.RenderSystem;

import java.nio.ByteBuffer;

import org.lwjgl.system.MemoryUtil;

public final class WLUniformBuffer implements AutoCloseable {
    private final GpuBuffer buffer;
    private final ByteBuffer data;
    private final int size;

    public WLUniformBuffer(String label, int size) {
        this.size = size;
        this.data = MemoryUtil.memCalloc(size);
        this.buffer = RenderSystem.getDevice().createBuffer(
                () -> label,
                GpuBuffer.USAGE_UNIFORM | GpuBuffer.USAGE_COPY_DST,
                this.data
        );
    }

    public WLMapping map() {
        return new WLMapping(this.data, this::upload);
    }

    private void upload() {
        // clear() rewinds the staging bytes so the copy starts at offset 0 and covers the whole
        // block.
        RenderSystem.getDevice().createCommandEncoder().writeToBuffer(this.buffer.slice(0, this.size), this.data.clear());
    }

    GpuBuffer buffer() {
        return this.buffer;
    }

    @Override
    public void close() {
        this.buffer.close();
        MemoryUtil.memFree(this.data);
    }
}
