package main.walksy.lib.api.config.value;

import java.util.Arrays;

import main.walksy.lib.core.render.WLGraphics2D;

/**
 * One square frame of pixel art: a grid of {@code 0xAARRGGBB} cells, 0 meaning empty.
 */
public final class PixelGrid {

    /** The grid sizes offered, in the order the size picker lists them. */
    public enum Resolution {
        X8(8),
        X16(16),
        X32(32);

        private final int cells;

        Resolution(int cells) {
            this.cells = cells;
        }

        /** Cells along each edge. */
        public int cells() {
            return cells;
        }
    }

    public static final Resolution DEFAULT_RESOLUTION = Resolution.X16;

    private final Resolution resolution;
    private final int[] colors;

    private PixelGrid(Resolution resolution, int[] colors) {
        this.resolution = resolution;
        this.colors = colors;
    }

    /** A builder for an empty grid of {@code resolution}. */
    public static Builder create(Resolution resolution) {
        return new Builder(resolution);
    }

    public Resolution getResolution() {
        return resolution;
    }

    public int getWidth() {
        return resolution.cells();
    }

    public int getHeight() {
        return resolution.cells();
    }

    public int getColor(int x, int y) {
        return colors[y * getWidth() + x];
    }

    public void setColor(int x, int y, int argb) {
        colors[y * getWidth() + x] = argb;
    }

    public PixelGrid copy() {
        return new PixelGrid(resolution, colors.clone());
    }

    /** A copy at {@code target}, the art kept centred and cropped or padded with empty cells. */
    public PixelGrid resizedTo(Resolution target) {
        PixelGrid resized = create(target).build();
        int offset = (resized.getWidth() - getWidth()) / 2;
        for (int y = 0; y < resized.getHeight(); y++) {
            for (int x = 0; x < resized.getWidth(); x++) {
                int sx = x - offset;
                int sy = y - offset;
                if (sx >= 0 && sy >= 0 && sx < getWidth() && sy < getHeight()) {
                    resized.setColor(x, y, getColor(sx, sy));
                }
            }
        }
        return resized;
    }

    /**
     * Draws every non-empty cell as a {@code cellPixels} square from ({@code x}, {@code y}). With
     * {@code blend} off, cells are drawn opaque; with it on, they keep their alpha.
     */
    public void render(WLGraphics2D graphics, float x, float y, int cellPixels, boolean blend) {
        for (int cy = 0; cy < getHeight(); cy++) {
            for (int cx = 0; cx < getWidth(); cx++) {
                int argb = getColor(cx, cy);
                if (argb == 0) continue;
                int color = blend ? argb : argb | 0xFF000000;
                float x0 = x + cx * cellPixels;
                float y0 = y + cy * cellPixels;
                graphics.fill(x0, y0, x0 + cellPixels, y0 + cellPixels, color, null);
            }
        }
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof PixelGrid other && other.resolution == resolution && Arrays.equals(other.colors, colors);
    }

    @Override
    public int hashCode() {
        return 31 * resolution.hashCode() + Arrays.hashCode(colors);
    }

    public static final class Builder {
        private final Resolution resolution;

        private Builder(Resolution resolution) {
            this.resolution = resolution;
        }

        public PixelGrid build() {
            return new PixelGrid(resolution, new int[resolution.cells() * resolution.cells()]);
        }
    }
}
