// Stand-in for the game's GPU buffer (com.mojang.blaze3d.buffers.GpuBuffer): keeps its contents in off-heap memory, as
// the matrix writers that fill uniforms need.
package com.mojang.blaze3d.buffers;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.function.Supplier;

public class GpuBuffer implements AutoCloseable {
    public static final int USAGE_MAP_WRITE = 2;
    public static final int USAGE_COPY_DST = 8;
    public static final int USAGE_VERTEX = 32;
    public static final int USAGE_UNIFORM = 128;

    private final Supplier<String> label;
    private final ByteBuffer contents;

    public GpuBuffer(Supplier<String> label, int usage, int size) {
        this.label = label;
        this.contents = ByteBuffer.allocateDirect(size).order(ByteOrder.nativeOrder());
    }

    public int size() {
        return contents.capacity();
    }

    public GpuBufferSlice slice(int offset, int length) {
        return new GpuBufferSlice(this, offset, length);
    }

    /** The bytes of {@code [offset, offset + length)}, written through to this buffer. */
    ByteBuffer range(int offset, int length) {
        return contents.slice(offset, length).order(ByteOrder.nativeOrder());
    }

    @Override
    public void close() {
    }

    @Override
    public String toString() {
        return "GpuBuffer[" + label.get() + "]";
    }
}
