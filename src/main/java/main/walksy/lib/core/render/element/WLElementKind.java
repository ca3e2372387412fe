package main.walksy.lib.core.render.element;

import main.walksy.lib.core.render.gpu.WLVertexFormat;

/**
 * Selects the pipeline an element is drawn with, both on the game's GUI path and in a content
 * stratum.
 */
public enum WLElementKind {
    FLAT,
    INVERT,
    TEXTURED,
    ROUNDED_TEXTURED,
    PREMULTIPLIED,
    GRAYSCALE,
    CORNER,
    CHECKER,
    BITMAP_TEXT,
    BITMAP_TEXT_PIXEL;

    /** Flat fills carry position and colour only; every other kind also carries a UV. */
    public WLVertexFormat format() {
        return this == FLAT || this == INVERT ? WLVertexFormat.POSITION_COLOR : WLVertexFormat.POSITION_TEX_COLOR;
    }

    /** Whether the kind samples a texture. CORNER and CHECKER use their UVs for shape only. */
    public boolean textured() {
        return switch (this) {
            case FLAT, INVERT, CORNER, CHECKER -> false;
            case TEXTURED, ROUNDED_TEXTURED, PREMULTIPLIED, GRAYSCALE, BITMAP_TEXT, BITMAP_TEXT_PIXEL -> true;
        };
    }
}
