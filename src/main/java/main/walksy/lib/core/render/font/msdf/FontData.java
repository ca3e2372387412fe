package main.walksy.lib.core.render.font.msdf;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * An MSDF font description as written by MSDF atlas generators: atlas size and distance range,
 * line metrics in em units, glyphs and optional kerning pairs.
 */
record FontData(Atlas atlas, Metrics metrics, List<GlyphData> glyphs, @SerializedName("kerning") @Nullable List<KerningData> kernings) {

    record Atlas(float width, float height, @SerializedName("distanceRange") float range) {
    }

    record Metrics(float lineHeight, float descender) {
    }

    /**
     * One glyph. Plane bounds are in em units with y up from the baseline; atlas bounds are in
     * atlas pixels with y up from the bottom of the atlas. Both are absent for a glyph with no
     * shape, such as a space.
     */
    record GlyphData(int unicode, float advance, @Nullable Bounds planeBounds, @Nullable Bounds atlasBounds) {
    }

    record Bounds(float left, float bottom, float right, float top) {
    }

    record KerningData(@SerializedName("unicode1") int leftChar, @SerializedName("unicode2") int rightChar, float advance) {
    }
}
