// Stand-in for the game's buffer slice (com.mojang.blaze3d.buffers.GpuBufferSlice): a byte range of a GpuBuffer.
package com.mojang.blaze3d.buffers;

import java.nio.ByteBuffer;

public record GpuBufferSlice(GpuBuffer buffer, int offset, int length) {

    /** Write-through view of the slice's bytes. */
    public ByteBuffer contents() {
        return buffer.range(offset, length);
    }

    /** A mapped range of a buffer; writes to {@link #data()} land in the buffer directly. */
    public static final class MappedView implements AutoCloseable {
        private final ByteBuffer data;

        public MappedView(ByteBuffer data) {
            this.data = data;
        }

        public ByteBuffer data() {
            return data;
        }

        @Override
        public void close() {
        }
    }
}
