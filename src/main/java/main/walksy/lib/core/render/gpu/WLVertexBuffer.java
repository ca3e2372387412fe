package main.walksy.lib.core.render.gpu;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.systems.RenderSystem;

/**
 * A GPU vertex buffer that grows to fit what is mapped into it; drawn from with
 * {@link WLPass#drawQuads}.
 */
public final class WLVertexBuffer {
    private final String label;
    private GpuBuffer buffer;

    WLVertexBuffer(String label) {
        this.label = label;
    }

    /** Maps the first {@code byteSize} bytes for writing, growing the buffer first if needed. */
    public WLMapping map(int byteSize) {
        if (buffer == null || buffer.size() < byteSize) {
            // Grows at least twofold, so a slowly growing frame does not reallocate every flush.
            int size = Math.max(byteSize, buffer == null ? 0 : buffer.size() * 2);
            if (buffer != null) {
                buffer.close();
            }
            buffer = RenderSystem.getDevice().createBuffer(() -> label, GpuBuffer.USAGE_VERTEX | GpuBuffer.USAGE_MAP_WRITE, size);
        }
        return new WLMapping(RenderSystem.getDevice().createCommandEncoder().mapBuffer(buffer.slice(0, byteSize), false, true));
    }

    GpuBuffer buffer() {
        return buffer;
    }
}
