/*
 * Keeps one opacity value per mod-list entry that eases toward 1 while the entry is hovered or
 * selected and toward 0 otherwise, then draws a rounded glass rectangle behind the entry at that
 * opacity. highlightRect derives the box from the content edges and pads it around the icon, never
 * letting it shrink below the padded icon size. extract must be called once per frame: it updates
 * opacity from the real frame time and then draws.
 */
package main.walksy.lib.core.render;

import com.terraformersmc.modmenu.config.ModMenuConfig;
import com.terraformersmc.modmenu.gui.widget.ModListWidget;
import com.terraformersmc.modmenu.util.mod.Mod;

import main.walksy.lib.core.config.internal.AppearanceConfig;
import main.walksy.lib.core.gui.liquid.LiquidRect;
import main.walksy.lib.core.render.glass.api.GlassStyle;

/**
 * Draws a glass highlight behind a mod-list entry, fading in while the entry
 * is hovered or selected.
 */
public final class ModListEntryContentExtractor {
    private static final int FULL_ICON_SIZE = 32;
    private static final int COMPACT_ICON_SIZE = 19;
    private static final int ICON_PADDING = 4;
    public static final float CORNER_RADIUS = 6f;

    private float opacity = 0f;
    private boolean settled = false;

    public ModListEntryContentExtractor(Mod mod, ModListWidget list) {
    }

    public static GlassStyle style() {
        return AppearanceConfig.defaultToastGlass().toastStyle(0, 1f);
    }

    private static int iconSize() {
        return ModMenuConfig.COMPACT_LIST.getValue() ? COMPACT_ICON_SIZE : FULL_ICON_SIZE;
    }

    public static LiquidRect highlightRect(int left, int contentTop, int right, int bottom) {
        int x = left - ICON_PADDING;
        int y = contentTop - ICON_PADDING;
        // Worked example with the compact icon: collapsed = 19 + 8 = 27. For left 10, contentTop
        // 20, right 12, bottom 22, x = 6 and y = 16, both sizes clamp to 27, and the final rect is
        // y 18, height 23.
        int collapsedSize = iconSize() + ICON_PADDING * 2;
        int w = Math.max(collapsedSize, right - x);
        int h = Math.max(collapsedSize, bottom - y);
        return new LiquidRect(x, y + ICON_PADDING / 2, w, h - ICON_PADDING, CORNER_RADIUS);
    }

    public void extract(WLGraphics2D drawContext, int left, int contentTop, int right, int bottom,
                        boolean hovered, boolean selected, float delta) {
        float target = (selected || hovered) ? 1f : 0f;

        // On the first call opacity jumps straight to the target, so an entry that starts selected
        // appears fully opaque instead of fading in.
        if (!settled) {
            settled = true;
            opacity = target;
        } else {
            // Frame time is capped at 0.05 s so a stalled frame cannot snap to the target in one
            // step. With dt 0.05 and tau 0.07, each step covers about 51% of the remaining gap.
            double dt = Math.min(0.05, WLRenderSystem.frameDeltaSeconds());
            opacity = smoothToward(opacity, target, dt, 0.07f);
        }

        // Nearly transparent highlights are not drawn at all.
        if (opacity <= 0.001f) {
            return;
        }

        LiquidRect r = highlightRect(left, contentTop, right, bottom);
        drawContext.glass().dimensions(Math.round(r.x()), Math.round(r.y()), Math.round(r.w()), Math.round(r.h()))
                .cornerRadius(r.cornerRadius()).style(style().opacity(opacity)).extract();
    }

    // Exponential approach toward target with time constant tau (seconds).
    private static float smoothToward(float current, float target, double dt,
                                      float tau) {
        if (tau <= 1e-5f) {
            return target;
        }

        float a = (float) (1.0 - Math.exp(-Math.max(0.0, dt) / tau));
        float v = current + (target - current) * a;
        // Values within 1e-4 of the target snap to it, so the fade settles exactly at 0 or 1
        // instead of approaching forever.
        return Math.abs(v - target) < 1e-4f ? target : v;
    }

}
