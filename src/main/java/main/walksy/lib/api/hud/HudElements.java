/*
 * Builds ready-made HudElement implementations: a lookup by value type, a wrapper that gates
 * drawing on a condition, empty boxes of fixed or live size, and a renderer for pixel-grid
 * animations. The suppliers are read again on every call, so sizes, frames and blend flags follow
 * the current values instead of a snapshot taken at construction. Pixel-grid width, height and
 * drawing all go through cellPixels, so the measured size always matches the whole-pixel cell size
 * actually drawn.
 */
package main.walksy.lib.api.hud;

import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.DoubleSupplier;
import java.util.function.Supplier;

import main.walksy.lib.api.config.value.PixelGrid;
import main.walksy.lib.api.config.value.PixelGridAnimation;
import main.walksy.lib.core.render.WLGraphics2D;

import org.jetbrains.annotations.Nullable;

/// Stock hud drawables so one element reaches both the real hud and the visual editor unchanged
public final class HudElements {

    /**
     * Only static factories live here, so the class is never instantiated.
     */
    private HudElements() {
    }

    /// The stock hud for the value `getter` reads, or `null` when the value type has none
    public static @Nullable HudElement forValue(final Class<?> valueClass, final Supplier<?> getter) {
        // The class is compared by identity, so a subclass of PixelGridAnimation does not match
        // and gets null.
        if (valueClass == PixelGridAnimation.class) {
            // The cast runs each time the lambda is read, so a getter returning another type fails
            // at draw time, not here.
            return pixelGrid(() -> (PixelGridAnimation) getter.get());
        }
        return null;
    }

    /// A copy of `element` drawn only while the editor is open or `shown` is true,
    /// and visible only while `shown` is true. Everything else forwards to `element`
    public static HudElement when(final BooleanSupplier shown, final HudElement element) {
        return new HudElement() {
            @Override
            public void render(final WLGraphics2D graphics, final float offsetX, final float offsetY, final float scale, final boolean editing) {
                // Editing bypasses shown so the editor can still draw, and so place, an element
                // that is currently hidden on the real hud.
                if (editing || shown.getAsBoolean()) {
                    element.render(graphics, offsetX, offsetY, scale, editing);
                }
            }

            @Override
            public float width(final float scale) {
                return element.width(scale);
            }

            @Override
            public float height(final float scale) {
                return element.height(scale);
            }

            @Override
            public boolean visible() {
                // Both conditions must hold; an element that reports itself invisible stays
                // invisible even while shown is true.
                return element.visible() && shown.getAsBoolean();
            }

            @Override
            public boolean allowsOverlap() {
                return element.allowsOverlap();
            }

            @Override
            public float scaleStep() {
                return element.scaleStep();
            }

            @Override
            public boolean snapScale() {
                return element.snapScale();
            }

            @Override
            public List<String> hudOptions() {
                return element.hudOptions();
            }

            @Override
            public float defaultAnchorX() {
                return element.defaultAnchorX();
            }

            @Override
            public float defaultAnchorY() {
                return element.defaultAnchorY();
            }

            @Override
            public float defaultOffsetX() {
                return element.defaultOffsetX();
            }

            @Override
            public float defaultOffsetY() {
                return element.defaultOffsetY();
            }
        };
    }

    /// A stand-in that occupies the given size, scaled, and draws nothing
    public static HudElement box(final DoubleSupplier width, final DoubleSupplier height) {
        return new HudElement() {
            @Override
            public void render(final WLGraphics2D graphics, final float offsetX, final float offsetY, final float scale, final boolean editing) {
            }

            @Override
            public float width(final float scale) {
                // The supplier is read on each call, so the size follows its current value; for
                // example, width 20 at scale 1.5 gives 30.
                return (float) width.getAsDouble() * scale;
            }

            @Override
            public float height(final float scale) {
                return (float) height.getAsDouble() * scale;
            }
        };
    }

    /// A stand-in of fixed pixel size, the common case of [#box(java.util.function.DoubleSupplier, java.util.function.DoubleSupplier)]
    public static HudElement box(final float width, final float height) {
        // The captured floats are returned as constant suppliers, so this box never changes size.
        return box(() -> width, () -> height);
    }

    /// The given animation drawn at its cell size and always blended,
    /// its offset seeded from the animation
    public static HudElement pixelGrid(final Supplier<PixelGridAnimation> animation) {
        // Blending is fixed on by a supplier that always returns true.
        return pixelGrid(animation, () -> true);
    }

    /// The given animation drawn at its cell size, blending only while `blend` holds
    public static HudElement pixelGrid(final Supplier<PixelGridAnimation> animation, final BooleanSupplier blend) {
        return new HudElement() {
            @Override
            public void render(final WLGraphics2D graphics, final float offsetX, final float offsetY, final float scale, final boolean editing) {
                final PixelGridAnimation pixelGridAnimation = animation.get();
                // A missing animation or a missing current frame draws nothing; width and height
                // likewise report 0 in that case.
                final PixelGrid frame = pixelGridAnimation == null ? null : pixelGridAnimation.getCurrentFrame();
                if (frame == null) return;
                // The blend flag is read again for every draw, so toggling it takes effect on the
                // next frame.
                frame.render(graphics, offsetX, offsetY, cellPixels(pixelGridAnimation, scale), blend.getAsBoolean());
            }

            @Override
            public float width(final float scale) {
                final PixelGridAnimation pixelGrid = animation.get();
                final PixelGrid frame = pixelGrid == null ? null : pixelGrid.getCurrentFrame();
                // For example, a frame 16 cells wide with cell size 2 at scale 1.5 gives
                // cellPixels of 3 and a width of 48.
                return frame == null ? 0.0F : frame.getWidth() * cellPixels(pixelGrid, scale);
            }

            @Override
            public float height(final float scale) {
                final PixelGridAnimation pixelGrid = animation.get();
                final PixelGrid frame = pixelGrid == null ? null : pixelGrid.getCurrentFrame();
                return frame == null ? 0.0F : frame.getHeight() * cellPixels(pixelGrid, scale);
            }

            @Override
            public boolean snapScale() {
                // Pixel cells only look right at whole pixel sizes, so the editor is asked to snap
                // scales to steps.
                return true;
            }

            @Override
            public float scaleStep() {
                final PixelGridAnimation pixelGrid = animation.get();
                // One step adds one pixel per cell: a cell size of 4 gives a step of 0.25, and 4 ×
                // 0.25 = 1. A null animation or a cell size of zero or less falls back to a step
                // of 1, which also avoids dividing by zero.
                return pixelGrid == null || pixelGrid.getSize() <= 0.0F ? 1.0F : 1.0F / pixelGrid.getSize();
            }

            @Override
            public float defaultOffsetX() {
                final PixelGridAnimation pixelGrid = animation.get();
                // The animation's own stored offset seeds a fresh placement, narrowed to float.
                return pixelGrid == null ? 0.0F : (float) pixelGrid.getOffsetX();
            }

            @Override
            public float defaultOffsetY() {
                final PixelGridAnimation pixelGrid = animation.get();
                return pixelGrid == null ? 0.0F : (float) pixelGrid.getOffsetY();
            }
        };
    }

    private static int cellPixels(final PixelGridAnimation animation, final float scale) {
        // The result is rounded to whole pixels and clamped to at least 1, so an element never
        // collapses to zero size; for example, size 2 at scale 0.2 rounds to 0 and becomes 1.
        return Math.max(1, Math.round(animation.getSize() * scale));
    }
}
