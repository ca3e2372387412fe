package main.walksy.lib.core.gui.style;

import main.walksy.lib.core.render.font.Fonts;
import main.walksy.lib.core.render.font.msdf.MsdfFont;

/**
 * The type scale: text sizes and line heights in UI (design) pixels, scaled into screen pixels
 * at use.
 */
public enum Type {
    TITLE2(22f, 28f),
    TITLE3(20f, 25f),
    HEADLINE(17f, 22f),
    SUBHEADLINE(15f, 20f),
    FOOTNOTE(13f, 18f),
    CAPTION1(12f, 16f),
    CAPTION2(11f, 13f);

    private final float size;
    private final float lineHeight;

    Type(float size, float lineHeight) {
        this.size = size;
        this.lineHeight = lineHeight;
    }

    /** Text size in UI pixels. */
    public float size() {
        return size;
    }

    /** Distance between two baselines in UI pixels. */
    public float lineHeight() {
        return lineHeight;
    }

    /** The regular-weight face for this style. */
    public MsdfFont regular() {
        return Fonts.SFPRO_DISPLAY;
    }

    /** The emphasized (bold) face for this style. */
    public MsdfFont emphasized() {
        return Fonts.SFPRO_DISPLAY_BOLD;
    }
}
