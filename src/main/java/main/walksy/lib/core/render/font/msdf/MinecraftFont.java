/*
 * Exposes static text measurement and drawing for the pixel font, all backed by PixelFont's bitmap
 * atlas. Each call fetches the atlas afresh. When the atlas is absent, width returns 0 and draw
 * returns false without queuing anything.
 */
package main.walksy.lib.core.render.font.msdf;

import main.walksy.lib.core.render.WLGraphics2D;
import main.walksy.lib.core.render.element.WLRect;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

import org.joml.Matrix3x2f;

@Environment(EnvType.CLIENT)
public final class MinecraftFont {
    private static final String ELLIPSIS = "...";

    private MinecraftFont() {
    }

    public static boolean available() {
        return PixelFont.atlas() != null;
    }

    public static float width(String text, float size) {
        BitmapFontAtlas atlas = PixelFont.atlas();
        return atlas == null ? 0F : PixelFont.width(atlas, text, size);
    }

    public static float height(float size) {
        return PixelFont.height(size);
    }

    public static float ascent(float size) {
        return PixelFont.ascent(size);
    }

    public static float unit(float size) {
        return PixelFont.unit(size);
    }

    /**
     * Removes one char at a time from the end until the prefix plus the ellipsis fits, then strips
     * trailing whitespace. When even the ellipsis alone is too wide, the result is just the
     * ellipsis.
     */
    public static String truncate(String text, float size, float maxWidth) {
        if (text == null) {
            return "";
        }
        if (width(text, size) <= maxWidth) {
            return text;
        }
        float room = maxWidth - width(ELLIPSIS, size);
        if (room <= 0F) {
            return ELLIPSIS;
        }
        int end = text.length();
        while (end > 0 && width(text.substring(0, end), size) > room) {
            end--;
        }
        return text.substring(0, end).stripTrailing() + ELLIPSIS;
    }

    /**
     * Copies the pose so that later changes to the graphics transform do not move already-queued
     * text. The shadow is offset by one size unit on both axes.
     */
    public static boolean draw(WLGraphics2D graphics, String raw, float x, float y, float size, int color, boolean shadow) {
        BitmapFontAtlas atlas = PixelFont.atlas();
        if (atlas == null)
            return false;
        String text = PixelFont.normalize(raw);
        Matrix3x2f pose = new Matrix3x2f(graphics.pose());
        WLRect scissor = graphics.scissor();
        float layoutScale = PixelFont.layoutScale(size);
        if (shadow) {
            float offset = PixelFont.unit(size);
            BitmapTextRenderQueue.enqueueShadowed(graphics, atlas, layoutScale, text, pose, x, y, color, offset, offset, PixelFont.shadowColor(color), scissor);
            return true;
        }
        BitmapTextRenderQueue.enqueue(graphics, atlas, layoutScale, text, pose, x, y, color, scissor);
        return true;
    }
}
