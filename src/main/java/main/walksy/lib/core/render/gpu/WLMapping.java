/*
 * Gives callers one byte window onto uniform data, backed either by a mapped GPU view or by a CPU
 * staging buffer paired with a callback; close() ends the mapping by closing the view or, on the
 * staging path, running that callback.
 */
package main.walksy.lib.core.render.gpu;

import com.mojang.blaze3d.buffers.GpuBufferSlice;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.jetbrains.annotations.Nullable;

public final class WLMapping implements AutoCloseable {
    @Nullable
    private final GpuBufferSlice.MappedView view;
    @Nullable
    private final ByteBuffer staging;
    @Nullable
    private final Runnable onClose;

    public WLMapping(GpuBufferSlice.MappedView view) {
        this.view = view;
        this.staging = null;
        this.onClose = null;
    }

    public WLMapping(ByteBuffer staging, Runnable onClose) {
        this.view = null;
        // clear() resets position to 0 and limit to capacity, so writes always start at byte 0 and
        // may fill the whole buffer.
        this.staging = staging.clear().order(ByteOrder.nativeOrder());
        this.onClose = onClose;
    }

    public ByteBuffer data() {
        return this.view != null ? this.view.data().order(ByteOrder.nativeOrder()) : this.staging;
    }

    public Std140Writer writer() {
        return Std140Writer.into(this.view != null ? this.view.data() : this.staging);
    }

    @Override
    public void close() {
        if (this.view != null) {
            this.view.close();
            return;
        }

        // On the staging path the callback is what sends the written bytes on, as
        // WLUniformBuffer.upload does.
        this.onClose.run();
    }
}
