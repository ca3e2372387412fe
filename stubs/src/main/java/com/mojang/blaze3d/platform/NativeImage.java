// Stand-in for the game's CPU image (com.mojang.blaze3d.platform.NativeImage): ARGB pixels in a Java array, read
// with javax.imageio.
package com.mojang.blaze3d.platform;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import javax.imageio.ImageIO;

public final class NativeImage implements AutoCloseable {
    private final int width;
    private final int height;
    private final int[] pixels;

    /**
     * Format and calloc are ignored and the pixels are always a zeroed Java array, whereas the
     * game's image allocates native memory, left uninitialised when calloc is false.
     */
    public NativeImage(Format format, int width, int height, boolean calloc) {
        this.width = width;
        this.height = height;
        this.pixels = new int[width * height];
    }

    public static NativeImage read(InputStream stream) throws IOException {
        BufferedImage source = ImageIO.read(stream);
        if (source == null) throw new IOException("Not a readable image");
        NativeImage image = new NativeImage(Format.RGBA, source.getWidth(), source.getHeight(), false);
        source.getRGB(0, 0, image.width, image.height, image.pixels, 0, image.width);
        return image;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public void setPixel(int x, int y, int argb) {
        pixels[y * width + x] = argb;
    }

    public void fillRect(int x, int y, int w, int h, int argb) {
        for (int row = y; row < y + h; row++) {
            Arrays.fill(pixels, row * width + x, row * width + x + w, argb);
        }
    }

    /** Every pixel, rows top to bottom, as alpha-blue-green-red. */
    public int[] getPixelsABGR() {
        int[] abgr = new int[pixels.length];
        for (int i = 0; i < pixels.length; i++) {
            int p = pixels[i];
            abgr[i] = p & 0xFF00FF00 | (p & 0xFF) << 16 | p >>> 16 & 0xFF;
        }
        return abgr;
    }

    /**
     * Frees nothing, and the pixels stay readable afterwards, unlike the game's image, which
     * releases its native memory here.
     */
    @Override
    public void close() {
    }

    public enum Format {
        RGBA
    }
}
