package main.walksy.lib.api.config.value;

import java.util.Objects;

/**
 * The value of a colour option: red, green, blue and alpha (0-255 each), a kept hue, saturation and
 * brightness (0-1 each, so the hue survives grey and black), and the animated {@link Additions}.
 * The read API follows the JDK's AWT colour class: {@link #getRGB()} packs alpha, red, green and
 * blue as {@code 0xAARRGGBB}.
 */
public final class WLColor {

    /** The animated extras of a colour: the rainbow cycle, its speed (0-100) and the pulse. */
    public record Additions(boolean rainbow, int rainbowSpeed, boolean pulse) {
        public static final Additions NONE = new Additions(false, 50, false);
    }

    private int red;
    private int green;
    private int blue;
    private int alpha;
    private float hue;
    private float saturation;
    private float brightness;
    private Additions additions = Additions.NONE;

    /** An opaque colour from {@code 0xRRGGBB}; any alpha bits are ignored. */
    public WLColor(int rgb) {
        this((rgb >> 16) & 0xFF, (rgb >> 8) & 0xFF, rgb & 0xFF);
    }

    public WLColor(int red, int green, int blue) {
        this(red, green, blue, 255);
    }

    public WLColor(int red, int green, int blue, int alpha) {
        this.red = channel(red);
        this.green = channel(green);
        this.blue = channel(blue);
        this.alpha = channel(alpha);
        syncHsbFromValue();
    }

    /** An opaque colour from hue (wrapping, any real number), saturation and brightness (0-1). */
    public static WLColor getHSBColor(float hue, float saturation, float brightness) {
        int rgb = hsbToRgb(hue, saturation, brightness);
        WLColor color = new WLColor(rgb);
        color.hue = hue - (float) Math.floor(hue);
        color.saturation = clamp01(saturation);
        color.brightness = clamp01(brightness);
        return color;
    }

    public int getRed() {
        return red;
    }

    public int getGreen() {
        return green;
    }

    public int getBlue() {
        return blue;
    }

    public int getAlpha() {
        return alpha;
    }

    /** {@code 0xAARRGGBB}. */
    public int getRGB() {
        return (alpha << 24) | (red << 16) | (green << 8) | blue;
    }

    public void setAlpha(int alpha) {
        this.alpha = channel(alpha);
    }

    public float getHue() {
        return hue;
    }

    public float getSaturation() {
        return saturation;
    }

    public float getBrightness() {
        return brightness;
    }

    public void setHue(float hue) {
        this.hue = hue - (float) Math.floor(hue);
    }

    public void setSaturation(float saturation) {
        this.saturation = clamp01(saturation);
    }

    public void setBrightness(float brightness) {
        this.brightness = clamp01(brightness);
    }

    /** Recomputes red, green and blue from the kept hue, saturation and brightness; alpha stays. */
    public void syncValueFromHsb() {
        int rgb = hsbToRgb(hue, saturation, brightness);
        red = (rgb >> 16) & 0xFF;
        green = (rgb >> 8) & 0xFF;
        blue = rgb & 0xFF;
    }

    public boolean isRainbow() {
        return additions.rainbow();
    }

    public void setRainbow(boolean rainbow) {
        additions = new Additions(rainbow, additions.rainbowSpeed(), additions.pulse());
    }

    public int getRainbowSpeed() {
        return additions.rainbowSpeed();
    }

    public void setRainbowSpeed(int speed) {
        additions = new Additions(additions.rainbow(), Math.max(0, Math.min(100, speed)), additions.pulse());
    }

    public boolean isPulse() {
        return additions.pulse();
    }

    public Additions getAdditions() {
        return additions;
    }

    public void setAdditions(Additions additions) {
        this.additions = additions == null ? Additions.NONE : additions;
    }

    public WLColor copy() {
        WLColor copy = new WLColor(red, green, blue, alpha);
        copy.hue = hue;
        copy.saturation = saturation;
        copy.brightness = brightness;
        copy.additions = additions;
        return copy;
    }

    /** Equal colours have the same channels and additions; the kept hue is not compared. */
    @Override
    public boolean equals(Object o) {
        return o instanceof WLColor other && other.getRGB() == getRGB() && other.additions.equals(additions);
    }

    @Override
    public int hashCode() {
        return Objects.hash(getRGB(), additions);
    }

    private void syncHsbFromValue() {
        int max = Math.max(red, Math.max(green, blue));
        int min = Math.min(red, Math.min(green, blue));
        brightness = max / 255f;
        saturation = max == 0 ? 0f : (max - min) / (float) max;
        if (max == min) {
            hue = 0f;
            return;
        }
        float range = max - min;
        float h;
        if (max == red) {
            h = (green - blue) / range;
        } else if (max == green) {
            h = 2f + (blue - red) / range;
        } else {
            h = 4f + (red - green) / range;
        }
        h /= 6f;
        hue = h - (float) Math.floor(h);
    }

    /** {@code 0xRRGGBB} for a hue (wrapping), saturation and brightness. */
    private static int hsbToRgb(float hue, float saturation, float brightness) {
        float s = clamp01(saturation);
        float v = clamp01(brightness);
        float h = (hue - (float) Math.floor(hue)) * 6f;
        int sector = (int) Math.floor(h) % 6;
        float f = h - (float) Math.floor(h);
        float p = v * (1f - s);
        float q = v * (1f - s * f);
        float t = v * (1f - s * (1f - f));
        float r, g, b;
        switch (sector) {
            case 0 -> { r = v; g = t; b = p; }
            case 1 -> { r = q; g = v; b = p; }
            case 2 -> { r = p; g = v; b = t; }
            case 3 -> { r = p; g = q; b = v; }
            case 4 -> { r = t; g = p; b = v; }
            default -> { r = v; g = p; b = q; }
        }
        return (Math.round(r * 255f) << 16) | (Math.round(g * 255f) << 8) | Math.round(b * 255f);
    }

    private static int channel(int value) {
        return Math.max(0, Math.min(255, value));
    }

    private static float clamp01(float value) {
        return Math.max(0f, Math.min(1f, value));
    }
}
