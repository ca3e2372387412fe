// Stand-in for the game's GPU texture (com.mojang.blaze3d.textures.GpuTexture): keeps its size, no texels.
package com.mojang.blaze3d.textures;

import java.util.function.Supplier;

public class GpuTexture implements AutoCloseable {
    public static final int USAGE_COPY_DST = 1;
    public static final int USAGE_COPY_SRC = 2;
    public static final int USAGE_TEXTURE_BINDING = 4;
    public static final int USAGE_RENDER_ATTACHMENT = 8;

    private final Supplier<String> label;
    private final int width;
    private final int height;
    private boolean closed;

    /**
     * Usage and format are not kept, unlike the game's texture, which stores both.
     */
    public GpuTexture(Supplier<String> label, int usage, TextureFormat format, int width, int height) {
        this.label = label;
        this.width = width;
        this.height = height;
    }

    public int getWidth(int mipLevel) {
        return Math.max(1, width >> mipLevel);
    }

    public int getHeight(int mipLevel) {
        return Math.max(1, height >> mipLevel);
    }

    public boolean isClosed() {
        return closed;
    }

    @Override
    public void close() {
        closed = true;
    }

    @Override
    public String toString() {
        return "GpuTexture[" + label.get() + " " + width + "x" + height + "]";
    }
}
