package main.walksy.lib.core.render.gpu;

import com.mojang.blaze3d.buffers.GpuBufferSlice;

/** One written slice of the game's dynamic-transforms uniform, bound with {@link WLPass#transforms}. */
public record WLTransform(GpuBufferSlice slice) {
}
