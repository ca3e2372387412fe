/*
 * Draws a color option's row control: a capsule swatch at the row's right edge shows the current
 * color over a checkerboard, and a left press released over it opens a popover picker through the
 * row context. The popover stacks a saturation/brightness box, hue strip, optional alpha slider,
 * optional chroma switch, rainbow speed slider with a numeric field, hex and RGB fields and two
 * swatch rows, each positioned by chained Y helpers from the panel top. Every edit copies the
 * option's WLColor, changes the copy and writes it back with setValue. pickerActive hides the
 * swatch while the popover is open, and onClosed clears it and restarts the pattern fade-in.
 */
package main.walksy.lib.core.gui.widget.options.types;

import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

import main.walksy.lib.api.config.option.Option;
import main.walksy.lib.api.config.value.WLColor;
import main.walksy.lib.core.gui.WLScreen;
import main.walksy.lib.core.gui.animation.Materialize;
import main.walksy.lib.core.gui.liquid.LiquidRect;
import main.walksy.lib.core.gui.modal.PopoverHost;
import main.walksy.lib.core.gui.style.Theme;
import main.walksy.lib.core.gui.widget.AbstractTextEditWidget;
import main.walksy.lib.core.gui.widget.PressFeel;
import main.walksy.lib.core.gui.widget.PressGate;
import main.walksy.lib.core.gui.widget.SearchBar;
import main.walksy.lib.core.gui.widget.WLButton;
import main.walksy.lib.core.gui.widget.options.OptionRowWidget;
import main.walksy.lib.core.gui.widget.options.RowContext;
import main.walksy.lib.core.gui.widget.options.control.ColorPickerBody;
import main.walksy.lib.core.gui.widget.options.control.LiquidKnob;
import main.walksy.lib.core.gui.widget.options.control.LiquidKnob2D;
import main.walksy.lib.core.render.DevicePixels;
import main.walksy.lib.core.render.WLGraphics2D;
import main.walksy.lib.core.render.WLRenderSystem;
import main.walksy.lib.core.render.font.Fonts;
import main.walksy.lib.core.render.glass.api.GlassStyle;
import main.walksy.lib.core.utils.ColorUtils;
import main.walksy.lib.core.utils.MathUtils;

import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.util.Mth;

import org.lwjgl.glfw.GLFW;

public class ColorOptionWidget extends OptionRowWidget<WLColor> {

    /**
     * gate is armed on a press over the swatch and decides on release whether to open the picker;
     * feel turns the held state into the swatch's pressed deformation.
     */
    private final PressGate gate = new PressGate();
    private final PressFeel feel = new PressFeel();

    /**
     * Counter shared by every instance, so each glass element gets its own fade key; the
     * constructor takes single keys with incrementAndGet and blocks of 4 or 30 with addAndGet.
     */
    private static final AtomicLong FADE_KEYS = new AtomicLong(0x00c01000L);

    /**
     * Popover stacking order: tracks below fills below knobs; layer 30 is used for the picker
     * body's lowest layer and the origin style.
     */
    private static final int PICKER_TRACK_LAYER = 31;
    private static final int PICKER_FILL_LAYER  = 32;
    private static final int PICKER_KNOB_LAYER  = 33;

    /**
     * HOVER_POP is how many logical pixels the swatch grows on each side at full hover, before
     * uiScale.
     */
    private static final float HOVER_SPEED        = 14.0f;
    private static final float HOVER_POP          = 1.5f;
    private static final float SWATCH_TINT_BOOST  = 1.25f;
    private static final float PATTERN_SPEED      = 10f;

    /**
     * Picker dimensions are logical units multiplied by s() at use; BOX_ASPECT makes the box
     * height a fraction of the content width, e.g. a 200-wide panel at scale 1 has 176 of content
     * and a 96.8-high box.
     */
    private static final float PICKER_WIDTH        = 200f;
    private static final float PICKER_PAD          = 12f;
    private static final float PICKER_GAP          = 8f;
    private static final float BOX_ASPECT          = 0.55f;
    private static final float HUE_H               = 10f;
    private static final float ALPHA_CHECKER_CELL  = 5f;
    private static final float SLIDER_ROW_H        = 14f;
    private static final float CHROMA_ROW_H        = 16f;
    private static final float HEX_ROW_H           = 18f;
    private static final float SLIDER_TRACK_H      = 4f;
    private static final float SLIDER_KNOB_REST_H  = 10f;
    private static final float SLIDER_KNOB_PRESS_H = 16f;
    private static final float SLIDER_KNOB_RATIO   = 1.4f;
    private static final float SWITCH_W            = 30f;
    private static final float SWITCH_H            = 13f;
    private static final float SWITCH_KNOB_RATIO   = 1.5f;
    private static final float SWITCH_KNOB_INSET   = 1.2f;
    private static final float SWITCH_KNOB_OUTSET  = 3.5f;
    private static final float CHROMA_DRAG_START_THRESHOLD = 2f;
    private static final float SPEED_FIELD_RESERVE = 26f;
    private static final float SPEED_FIELD_GAP     = 4f;
    private static final float HUE_KNOB_REST_DIAMETER  = 9f;
    private static final float HUE_KNOB_PRESS_DIAMETER = 18f;
    private static final float SWATCH_GAP          = 3f;
    private static final float SWATCH_ROW_LABEL_H  = 10f;
    private static final float SWATCH_LABEL_GAP    = 3f;

    /**
     * Read through methods so a theme change is picked up on the next frame instead of being
     * frozen at class load.
     */
    private static int CHECKER_LIGHT() { return Theme.get().checkerLight(); }
    private static int CHECKER_DARK() { return Theme.get().checkerDark(); }
    private static int CHECKER_MEAN() { return Theme.get().checkerMean(); }

    private final GlassStyle swatchStyle;
    private final GlassStyle swatchBackingStyle;
    private final GlassStyle trackStyle;
    private final GlassStyle fillStyle;
    private final GlassStyle speedFieldStyle;
    private final GlassStyle switchOffStyle;
    private final GlassStyle switchOnStyle;
    /**
     * One fade key reused every frame on the lerped switch track style, since that style is
     * rebuilt each frame by GlassStyle.lerp.
     */
    private final long switchTrackFadeKey;

    private final LiquidKnob speedKnob;
    private final LiquidKnob chromaKnob;
    private final LiquidKnob2D alphaKnob;
    private final ColorPickerBody colorPickerBody;
    private final SpeedField speedField;
    /**
     * Text fields the popover routes focus, clicks and keys to; the picker body's own hex and RGB
     * fields are handled separately.
     */
    private final AbstractTextEditWidget[] textFields;

    private float hoverAnim;
    private boolean pickerActive;
    /**
     * Starts at 1 so the checker pattern is fully shown on the first draw; onClosed sets it to 0
     * so it fades back in.
     */
    private float patternReveal = 1f;

    /**
     * Undeformed swatch rectangle, recomputed at the start of every extractControl and read by the
     * hit test and the popover anchor; all zero until the first frame.
     */
    private float backingX, backingY, backingW, backingH;

    public ColorOptionWidget(Option<WLColor> option, RowContext ctx,
                             int x, int y, int width, int height) {
        super(option, ctx, x, y, width, height);

        // Glass lens for the swatch with shadow zeroed; the popover also uses it, tinted, as its
        // origin style.
        this.swatchStyle          = WLButton.panelLens(WLButton.defaultStyle())
                .blurRadius(10).fadeKey(FADE_KEYS.incrementAndGet())
                .shadow(0f, 0f, 0f, 0f)
                .shadowColor(Theme.get().shadowColor(), 0f);
        // Backing copy with refraction, edge darkening, inner shadow and rim light switched off so
        // it reads as a flat plate behind the checker.
        this.swatchBackingStyle   = this.swatchStyle.copy()
                .refractionStrength(0f).refractionThickness(0f)
                .refractionFactor(1f).refractionDispersion(0f)
                .refractionReach(0f).brightEdge(0f)
                .edgeDarken(Theme.get().edgeDarkenColor(), 0f)
                .innerShadow(0f)
                .rimLight(Theme.get().rimLightColor(), 0f);
        this.trackStyle      = LiquidKnob.grayTrackStyle().layer(PICKER_TRACK_LAYER);
        this.fillStyle       = LiquidKnob.accentFillStyle().layer(PICKER_FILL_LAYER);
        this.speedFieldStyle = SearchBar.defaultStyle().layer(PICKER_TRACK_LAYER)
                .fadeKey(FADE_KEYS.incrementAndGet());

        this.switchOffStyle   = LiquidKnob.grayTrackStyle().layer(PICKER_TRACK_LAYER);
        // The "on" track is the gray track plus an accent tint; extractChromaRow blends between
        // the two by knob position.
        this.switchOnStyle    = this.switchOffStyle.copy()
                .tint(LiquidKnob.ACCENT_COLOR(), SWATCH_TINT_BOOST);
        this.switchTrackFadeKey = FADE_KEYS.incrementAndGet();

        final WLColor color = option.getValue();
        // Knobs start at the stored value so they rest in place when the popover opens; a speed of
        // 50 starts the speed knob at 0.5.
        this.speedKnob  = new LiquidKnob(speed01(color.getRainbowSpeed()), SLIDER_KNOB_RATIO,
                uiScale, FADE_KEYS.addAndGet(4L), PICKER_KNOB_LAYER);
        this.chromaKnob = new LiquidKnob(color.isRainbow() ? 1f : 0f, SWITCH_KNOB_RATIO,
                uiScale, FADE_KEYS.addAndGet(4L), PICKER_KNOB_LAYER);
        // The 2D knob is used as a horizontal slider: its second coordinate is fixed at 0.5 here
        // and when drawn.
        this.alphaKnob  = new LiquidKnob2D(color.getAlpha() / 255f, 0.5f, uiScale,
                FADE_KEYS.addAndGet(4L), PICKER_KNOB_LAYER,
                HUE_KNOB_REST_DIAMETER, HUE_KNOB_PRESS_DIAMETER).withoutInnerShadow();
        // Reserves a block of 30 keys and takes its first one: if the counter held N, addAndGet
        // returns N+30 and the base is N+1, so the body owns N+1 through N+30.
        long colorPickerFadeKeyBase = FADE_KEYS.addAndGet(ColorPickerBody.FADE_KEY_COUNT) - ColorPickerBody.FADE_KEY_COUNT + 1L;
        // The body receives a value getter and setters for hue, saturation with brightness, a
        // whole RGB value and a swatch color; each setter replaces the option's value rather than
        // editing it.
        this.colorPickerBody = new ColorPickerBody(
                this.option::getValue,
                t -> mutate(c -> { c.setHue(t); c.syncValueFromHsb(); }),
                (sat, val) -> mutate(c -> {
                    c.setSaturation(sat); c.setBrightness(val); c.syncValueFromHsb();
                }),
                rgb -> {
                    WLColor current = this.option.getValue();
                    // Unpacks 0xRRGGBB, e.g. 0x3366CC gives red 0x33, green 0x66, blue 0xCC, while
                    // alpha is taken from the current value.
                    WLColor fresh = new WLColor((rgb >> 16) & 0xFF, (rgb >> 8) & 0xFF,
                            rgb & 0xFF, current.getAlpha());
                    // Carries the old value's additions onto the new color so an RGB edit changes
                    // only the channels.
                    fresh.setAdditions(current.getAdditions());
                    this.option.setValue(fresh);
                },
                this::applySwatchColor,
                uiScale, colorPickerFadeKeyBase,
                ColorPickerBody.Metrics.rowPicker(),
                new ColorPickerBody.Layers(PICKER_KNOB_LAYER, PICKER_TRACK_LAYER,
                        PICKER_TRACK_LAYER, PopoverHost.PANEL_LAYER));

        this.speedField = new SpeedField();
        this.textFields = new AbstractTextEditWidget[] { speedField };
    }

    /**
     * Maps the stored 0..100 speed to a knob position, clamping outside values: 150 gives 1, -5
     * gives 0.
     */
    private static float speed01(int speed) {
        return Math.max(0f, Math.min(1f, speed / 100f));
    }

    /**
     * Alternates by parity of column plus row: (0,0) is dark, (1,0) and (0,1) are light.
     */
    private static int checkerColor(int col, int row, int dark, int light) {
        return ((col + row) & 1) == 0 ? dark : light;
    }

    /**
     * Works on a copy and then calls setValue, so the stored WLColor is replaced with a new
     * object, never changed in place.
     */
    private void mutate(Consumer<WLColor> mutator) {
        WLColor updated = option.getValue().copy();
        mutator.accept(updated);
        option.setValue(updated);
    }

    /**
     * The alpha byte of argb is ignored; the current alpha and additions are kept so picking a
     * swatch changes only the hue.
     */
    private void applySwatchColor(int argb) {
        WLColor current = option.getValue();
        WLColor fresh = new WLColor((argb >> 16) & 0xFF, (argb >> 8) & 0xFF,
                argb & 0xFF, current.getAlpha());
        fresh.setAdditions(current.getAdditions());
        option.setValue(fresh);
    }

    @Override
    protected void extractControl(WLGraphics2D graphics, final int mouseX, final int mouseY,
                                  final float dt, final float alpha, final boolean available) {
        final WLColor color = option.getValue();

        // Swatch size follows the label band: a 20-high band gives a 13-high, 24.7-wide capsule, 8
        // * uiScale in from the right edge and centered vertically.
        this.backingH = rowLabelHeight() * 0.65f;
        this.backingW = backingH * 1.9f;
        backingX = getX() + getWidth() - PADDING * uiScale - backingW;
        backingY = getY() + (rowLabelHeight() - backingH) / 2f;

        // Hover needs the row to be available; the cursor request uses the bare hit test and
        // passes availability separately.
        boolean hovered = available && isOverSwatch(mouseX, mouseY) && !coveredByOverlay(mouseX, mouseY);
        WLRenderSystem.cursors().requestControl(isOverSwatch(mouseX, mouseY) && !coveredByOverlay(mouseX, mouseY), available);
        hoverAnim = MathUtils.approach(hoverAnim, hovered ? 1f : 0f, HOVER_SPEED, dt);

        // While the picker is open the popover's origin stands in for the swatch, so hover resets
        // and nothing is drawn.
        if (pickerActive) { hoverAnim = 0f; return; }

        float opacity = bandAlpha();
        float saturation = availability();

        // pop grows the rectangle on every side, so full hover at scale 1 adds 3 to both width and
        // height.
        float pop = hoverAnim * HOVER_POP * uiScale;
        float bx0 = backingX - pop, by0 = backingY - pop;
        float bx1 = backingX + backingW + pop, by1 = backingY + backingH + pop;
        // feel gets the held state and the popped rectangle and reports the deformed rectangle
        // through x(), y(), w() and h().
        feel.update(PressFeel.held(gate), mouseX, mouseY,
                bx0, by0, bx1 - bx0, by1 - by0, uiScale);

        // One device pixel in logical units, e.g. 0.5 at 2 device pixels per logical pixel; the
        // locals below shadow the fields, which keep the undeformed size.
        float inset = 1f / Math.max(1f, DevicePixels.perLogicalY());
        float backingW = Math.max(1f, feel.w() - inset * 2f);
        float backingH = Math.max(1f, feel.h() - inset * 2f);
        // The radius passed to feel uses the field backingH plus both pops, i.e. half the
        // undeformed popped height.
        feel.glass(graphics, (this.backingH + pop * 2f) / 2f)
                .dimensions(feel.x() + inset, feel.y() + inset, backingW, backingH)
                .cornerRadius(Math.min(backingW, backingH) / 2f)
                .style(swatchBackingStyle.scaled(uiScale).opacity(opacity)).extract();

        patternReveal = MathUtils.approach(patternReveal, 1f, PATTERN_SPEED, dt);
        // Availability blends the swatch from the theme's track fill to the option color, with
        // alpha forced opaque; at availability 0 only the theme fill shows.
        int rgb = ColorUtils.lerpColor(Theme.get().trackFillSolid() | 0xFF000000, color.getRGB() | 0xFF000000, saturation);
        // The checker is drawn through feel.content with the popped, undeformed rectangle
        // captured.
        feel.content(graphics, () ->
                extractCheckerboardCapsule(graphics, bx0, by0, bx1, by1, opacity, rgb, color.getAlpha() / 255f, patternReveal));
    }

    /**
     * Draws the capsule as a two-row checker: one square column per radius-sized cell between two
     * checkered end circles. flat is the checker mean blended toward the color by its alpha; light
     * and dark blend from flat toward the real checker shades by pattern, so pattern 0 gives one
     * flat tone and alpha 1 makes every cell the color itself.
     */
    private void extractCheckerboardCapsule(WLGraphics2D graphics, float x0, float y0, float x1, float y1,
                                            float alpha, int targetRgb, float colorAlpha, float pattern) {
        final float r = (y1 - y0) / 2f;
        // A zero-height or zero-width capsule draws nothing and avoids a zero cell size.
        if (r <= 0f || x1 - x0 <= 0f) return;
        int flat = ColorUtils.lerpColor(CHECKER_MEAN(), targetRgb, colorAlpha);
        int light = ColorUtils.withAlpha(ColorUtils.lerpColor(flat, ColorUtils.lerpColor(CHECKER_LIGHT(), targetRgb, colorAlpha), pattern), alpha);
        int dark = ColorUtils.withAlpha(ColorUtils.lerpColor(flat, ColorUtils.lerpColor(CHECKER_DARK(), targetRgb, colorAlpha), pattern), alpha);
        final float cell = r, gx0 = x0 + r, gx1 = x1 - r, centerY = (y0 + y1) / 2f;
        // Columns cover the straight middle; e.g. a 26 by 13 capsule has r 6.5, a 13-wide middle
        // and 2 columns.
        int cols = Math.max(1, (int) Math.ceil((gx1 - gx0) / cell));
        extractTintedCheckerCircle(graphics, x0 + r, centerY, r, dark, light, false);
        // The left circle's inner half sits under column 0 with matching colors and its outer half
        // continues the alternation; the right circle is flipped when the column count is odd so
        // its inner half matches the last column, e.g. with 3 columns the last column's top is
        // dark and the flipped circle's top-left quadrant is dark too.
        boolean flip = (cols & 1) != 0;
        extractTintedCheckerCircle(graphics, x1 - r, centerY, r, dark, light, flip);
        for (int col = 0; col < cols; col++) {
            // The last column is clipped at gx1 when the middle width is not a whole number of
            // cells.
            float cx0 = gx0 + col * cell, cx1 = Math.min(gx1, cx0 + cell);
            if (cx1 <= cx0) continue;
            graphics.fill(cx0, y0, cx1, y0 + r, checkerColor(col, 0, dark, light), null);
            graphics.fill(cx0, y0 + r, cx1, y1, checkerColor(col, 1, dark, light), null);
        }
    }

    private void extractTintedCheckerCircle(WLGraphics2D graphics, float cx, float cy, float r,
                                            int dark, int light, boolean flip) {
        // Each quadrant's color is chosen so diagonal quadrants share a shade, continuing the
        // checker inside the circle.
        int tl = flip ? dark : light, tr = flip ? light : dark,
            br = flip ? dark : light, bl = flip ? light : dark;
        extractCheckerCircleQuadrant(graphics, cx, cy, r, cx - r, cy - r, tl);
        extractCheckerCircleQuadrant(graphics, cx, cy, r, cx, cy - r, tr);
        extractCheckerCircleQuadrant(graphics, cx, cy, r, cx, cy, br);
        extractCheckerCircleQuadrant(graphics, cx, cy, r, cx - r, cy, bl);
    }

    /**
     * Fills one quadrant by scissoring to its bounding box and drawing the whole circle in one
     * color; the box is widened by one pixel only on its outer sides so anti-aliased edges survive
     * while neighbouring quadrants don't overlap.
     */
    private void extractCheckerCircleQuadrant(WLGraphics2D graphics, float cx, float cy, float r,
                                              float qx0, float qy0, int color) {
        final float margin = 1f;
        boolean leftHalf = qx0 < cx, topHalf = qy0 < cy;
        float sx0f = leftHalf ? qx0 - margin : qx0, sx1f = leftHalf ? qx0 + r : qx0 + r + margin;
        float sy0f = topHalf ? qy0 - margin : qy0, sy1f = topHalf ? qy0 + r : qy0 + r + margin;
        int sx0 = (int) Math.floor(sx0f), sy0 = (int) Math.floor(sy0f),
            sx1 = (int) Math.ceil(sx1f), sy1 = (int) Math.ceil(sy1f);
        // Scissor bounds are integers, so the float box is floored and ceiled outward.
        graphics.enableScissor(sx0, sy0, sx1, sy1);
        // finally guarantees the scissor is removed even if the fill throws, so later drawing is
        // not clipped.
        try { graphics.fillRoundedGradient(cx - r, cy - r, cx + r, cy + r, color, color, color, color, r); }
        finally { graphics.disableScissor(); }
    }

    /**
     * Hit test on last frame's undeformed swatch with 2 * uiScale slop on each side.
     */
    private boolean isOverSwatch(double mouseX, double mouseY) {
        float slop = 2f * uiScale;
        return mouseX >= backingX - slop && mouseX <= backingX + backingW + slop
                && mouseY >= backingY - slop && mouseY <= backingY + backingH + slop;
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // Only a left press on an interactive row whose context can open popovers is handled.
        if (event.button() != 0 || !isInteractive() || ctx == null || ctx.onOpenPopover() == null) return false;
        if (!isOverSwatch(event.x(), event.y())) return false;
        // The gate keeps isOverSwatch as its test and the opening action for the release; the
        // popover is anchored on the undeformed capsule with a radius of half its height.
        return gate.arm(this::isOverSwatch, () -> {
            pickerActive = true;
            LiquidRect anchor = new LiquidRect(backingX, backingY, backingW, backingH, backingH / 2f);
            ctx.onOpenPopover().accept(anchor, new PickerPopover());
        });
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) { return gate.release(event.x(), event.y()); }

    /**
     * Content of the picker popover; it reads and writes the enclosing widget's option, knobs and
     * fields, and lays out every row from the panel's top-left corner.
     */
    private final class PickerPopover implements PopoverHost.PopoverContent {

        private float s() { return uiScale; }
        private float pad() { return PICKER_PAD * s(); }
        private float gap() { return PICKER_GAP * s(); }

        private boolean showAlphaRow() { return option.isAlphaEditable(); }
        private boolean showChromaRow() { return option.isChromaEditable(); }
        /**
         * The speed row shows only when chroma can be edited and rainbow is on, so toggling chroma
         * shifts the rows below it.
         */
        private boolean showSpeedRow() { return showChromaRow() && option.getValue().isRainbow(); }

        /**
         * Each row's Y builds on the previous one and a hidden row adds no height. At scale 1 with
         * panelW 200 and panelY 0 and all rows shown: box 12 to 108.8, hue 116.8, opacity 134.8,
         * chroma 152.8, speed 172.8, hex 194.8, RGB 220.8.
         */
        private float boxY0(int panelY) { return panelY + pad(); }
        private float boxY1(int panelY, int panelW) { return boxY0(panelY) + (panelW - pad() * 2f) * BOX_ASPECT; }
        private float hueY(int panelY, int panelW) { return boxY1(panelY, panelW) + gap(); }
        private float opacitySliderY(int panelY, int panelW) { return hueY(panelY, panelW) + HUE_H * s() + gap(); }
        private float chromaY(int panelY, int panelW) {
            float y = opacitySliderY(panelY, panelW);
            return showAlphaRow() ? y + HUE_H * s() + gap() : y;
        }
        private float speedY(int panelY, int panelW) {
            float y = chromaY(panelY, panelW);
            return showChromaRow() ? y + CHROMA_ROW_H * s() + 4f * s() : y;
        }
        private float hexY(int panelY, int panelW) {
            float y = speedY(panelY, panelW);
            return showSpeedRow() ? y + SLIDER_ROW_H * s() + gap() : y;
        }
        private float rgbY(int panelY, int panelW) { return hexY(panelY, panelW) + HEX_ROW_H * s() + gap(); }

        /**
         * Twelve swatches share the content width with eleven gaps: (176 - 33) / 12 is about 11.92
         * at scale 1.
         */
        private float swatchSize(int panelW) {
            float contentWidth = panelW - pad() * 2f;
            return (contentWidth - 11 * SWATCH_GAP * s()) / ColorPickerBody.SWATCH_COLUMNS;
        }
        private float popularLabelY(int panelY, int panelW) { return rgbY(panelY, panelW) + HEX_ROW_H * s() + gap(); }
        private float popularSwatchY(int panelY, int panelW) { return popularLabelY(panelY, panelW) + SWATCH_ROW_LABEL_H * s() + SWATCH_LABEL_GAP * s(); }
        private float favoritesLabelY(int panelY, int panelW) { return popularSwatchY(panelY, panelW) + swatchSize(panelW) + gap(); }
        private float favoritesSwatchY(int panelY, int panelW) { return favoritesLabelY(panelY, panelW) + SWATCH_ROW_LABEL_H * s() + SWATCH_LABEL_GAP * s(); }

        /**
         * The switch fills the last SWITCH_W of the content; at scale 1 the knob's rest width is
         * (13 - 2.4) * 1.5 = 15.9, so its center travels from x1 - 20.85 to x1 - 9.15.
         */
        private float chromaSwitchX0(float x1) { return x1 - SWITCH_W * s(); }
        private float chromaHalfRestW() { return (SWITCH_H * s() - SWITCH_KNOB_INSET * s() * 2f) * SWITCH_KNOB_RATIO / 2f; }
        private float chromaTravelMin(float x1) { return chromaSwitchX0(x1) + SWITCH_KNOB_INSET * s() + chromaHalfRestW(); }
        private float chromaTravelMax(float x1) { return x1 - SWITCH_KNOB_INSET * s() - chromaHalfRestW(); }
        /**
         * Leaves room at the right of the speed track for the numeric field and its gap.
         */
        private float speedTrackX1(float x1) { return x1 - SPEED_FIELD_RESERVE * s() - SPEED_FIELD_GAP * s(); }

        @Override public int preferredWidth() { return Math.round(PICKER_WIDTH * s()); }

        /**
         * Height follows the same Y chain; with every row shown at scale 1 the favorites row
         * starts near 292.72, and adding a swatch and the bottom pad gives 317.
         */
        @Override public int preferredHeight() {
            int w = preferredWidth();
            return Math.round(favoritesSwatchY(0, w) + swatchSize(w) + pad());
        }

        @Override public GlassStyle originStyle() {
            final WLColor c = option.getValue();
            // The tint is the color as it looks over the checker mean at its own alpha, so the
            // origin matches the swatch it grows out of.
            int apparent = ColorUtils.lerpColor(CHECKER_MEAN(), c.getRGB() | 0xFF000000, c.getAlpha() / 255f);
            return swatchStyle.scaled(uiScale).layer(PopoverHost.PANEL_LAYER).tint(apparent & 0xFFFFFF, SWATCH_TINT_BOOST);
        }

        /**
         * A fixed alpha byte over the option's RGB.
         */
        @Override public int bloomColor() { return 0x50000000 | (option.getValue().getRGB() & 0xFFFFFF); }
        @Override public boolean growFromTop() { return true; }

        /**
         * Lets the row swatch draw again and restarts its checker fade-in.
         */
        @Override public void onClosed() { pickerActive = false; patternReveal = 0f; }

        /**
         * Which control owns the current press; SECTIONS counts the nine staggered reveal slots,
         * box through favorites.
         */
        private enum Drag { NONE, HUE, BOX, ALPHA, SPEED, CHROMA }
        private static final int SECTIONS = 9;

        private Drag drag = Drag.NONE;
        /**
         * Pointer position 0..1 during an alpha, speed or chroma drag; it becomes the knob target
         * instead of the stored value so the knob follows the pointer directly.
         */
        private float dragT;

        /**
         * A chroma press that never moves more than the threshold is a tap and toggles; once it
         * moves further it becomes a drag.
         */
        private boolean chromaPressed;
        private boolean chromaDragStarted;
        private float chromaPressX;

        /**
         * Each section is drawn between Materialize.enter and exit with its own stagger slot;
         * enter returns the section's opacity and exit must follow so the pose is restored. Hidden
         * rows still advance the section counter so later rows keep their timing.
         */
        @Override
        public void extract(WLGraphics2D graphics, final int panelX, final int panelY, final int panelW, final int panelH,
                            final int mouseX, final int mouseY, final float delta, final float reveal) {
            final ColorPickerBody colorPickerBody = ColorOptionWidget.this.colorPickerBody;
            final WLColor color = option.getValue();
            final float x0 = panelX + pad(), x1 = panelX + panelW - pad();
            final float cx = (x0 + x1) / 2f;
            // Converts delta to seconds at 20 per second.
            final float dtSeconds = delta / 20f;
            int section = 0;
            float by0 = boxY0(panelY), by1 = boxY1(panelY, panelW);
            float a = Materialize.enter(graphics.pose(), Materialize.stagger(reveal, section++, SECTIONS), cx, (by0 + by1) / 2f, s());
            colorPickerBody.extractBox(graphics, dtSeconds, x0, x1, by0, by1, drag == Drag.BOX, mouseX, mouseY, a);
            Materialize.exit(graphics.pose());
            float hy0 = hueY(panelY, panelW);
            a = Materialize.enter(graphics.pose(), Materialize.stagger(reveal, section++, SECTIONS), cx, hy0 + HUE_H * s() / 2f, s());
            colorPickerBody.extractHueStrip(graphics, dtSeconds, x0, x1, hy0, drag == Drag.HUE, mouseX, mouseY, a);
            Materialize.exit(graphics.pose());
            if (showAlphaRow()) {
                float sliderY = opacitySliderY(panelY, panelW);
                a = Materialize.enter(graphics.pose(), Materialize.stagger(reveal, section++, SECTIONS), cx, sliderY + HUE_H * s() / 2f, s());
                // While dragging, alpha is drawn from dragT rather than the stored byte so the
                // knob has no rounding lag.
                extractAlphaSlider(graphics, dtSeconds, color, x0, x1, sliderY,
                        drag == Drag.ALPHA ? dragT : color.getAlpha() / 255f, drag == Drag.ALPHA, a);
                Materialize.exit(graphics.pose());
            } else section++;
            if (showChromaRow()) {
                float chY = chromaY(panelY, panelW);
                a = Materialize.enter(graphics.pose(), Materialize.stagger(reveal, section++, SECTIONS), cx, chY + CHROMA_ROW_H * s() / 2f, s());
                extractChromaRow(graphics, dtSeconds, color, x0, x1, chY, a);
                Materialize.exit(graphics.pose());
            } else section++;
            if (showSpeedRow()) {
                float spY = speedY(panelY, panelW);
                float speedX1 = speedTrackX1(x1);
                a = Materialize.enter(graphics.pose(), Materialize.stagger(reveal, section++, SECTIONS), cx, spY + SLIDER_ROW_H * s() / 2f, s());
                extractSlider(graphics, dtSeconds, x0, speedX1, spY,
                        drag == Drag.SPEED ? dragT : speed01(color.getRainbowSpeed()), drag == Drag.SPEED, speedKnob, a);
                // The speed field is moved beside the track each frame; its text is refreshed from
                // the option only while unfocused so typing is not overwritten.
                SpeedField speed = speedField;
                speed.setX(Math.round(speedX1 + SPEED_FIELD_GAP * s()));
                speed.setY(Math.round(spY));
                speed.setWidth(Math.round(SPEED_FIELD_RESERVE * s()));
                speed.setHeight(Math.round(SLIDER_ROW_H * s()));
                if (!speed.isFocused()) speed.setValue(String.valueOf(color.getRainbowSpeed()));
                speed.setAlpha(a);
                graphics.widget(speed, mouseX, mouseY, delta);
                Materialize.exit(graphics.pose());
            } else section++;
            float hy = hexY(panelY, panelW);
            float hexH = HEX_ROW_H * s();
            a = Materialize.enter(graphics.pose(), Materialize.stagger(reveal, section++, SECTIONS), cx, hy + hexH / 2f, s());
            colorPickerBody.extractHexField(graphics, x0, hy, x1 - x0, hexH, mouseX, mouseY, delta, a);
            Materialize.exit(graphics.pose());
            float rgy = rgbY(panelY, panelW);
            a = Materialize.enter(graphics.pose(), Materialize.stagger(reveal, section++, SECTIONS), cx, rgy + HEX_ROW_H * s() / 2f, s());
            colorPickerBody.extractRgbRow(graphics, x0, x1, rgy, HEX_ROW_H * s(), mouseX, mouseY, delta, a);
            Materialize.exit(graphics.pose());
            float swSize = swatchSize(panelW);
            float pLabelY = popularLabelY(panelY, panelW), pSwatchY = popularSwatchY(panelY, panelW);
            a = Materialize.enter(graphics.pose(), Materialize.stagger(reveal, section++, SECTIONS), cx,
                    pLabelY + (SWATCH_ROW_LABEL_H * s() + SWATCH_LABEL_GAP * s() + swSize) / 2f, s());
            colorPickerBody.extractSwatchLabel(graphics, "Main", x0, pLabelY, a);
            colorPickerBody.extractPopularRow(graphics, dtSeconds, x0, pSwatchY, swSize, mouseX, mouseY, a);
            Materialize.exit(graphics.pose());
            float fLabelY = favoritesLabelY(panelY, panelW), fSwatchY = favoritesSwatchY(panelY, panelW);
            a = Materialize.enter(graphics.pose(), Materialize.stagger(reveal, section++, SECTIONS), cx,
                    fLabelY + (SWATCH_ROW_LABEL_H * s() + SWATCH_LABEL_GAP * s() + swSize) / 2f, s());
            colorPickerBody.extractFavoritesLabel(graphics, x0, fLabelY, mouseX, mouseY, a);
            colorPickerBody.extractFavoritesRow(graphics, dtSeconds, x0, fSwatchY, swSize, mouseX, mouseY, a);
            Materialize.exit(graphics.pose());
        }

        private void extractAlphaSlider(final WLGraphics2D graphics, final float dt, final WLColor color,
                                        final float x0, final float x1, final float rowY,
                                        final float target01, final boolean dragging, final float reveal) {
            // Snapped to physical pixels so the checker and gradient edges stay crisp.
            final float y0 = WLScreen.snapPhysical(rowY), y1 = WLScreen.snapPhysical(y0 + HUE_H * s());
            final float r = (y1 - y0) / 2f, gx0 = x0 + r, gx1 = x1 - r;
            int rgb = color.getRGB() | 0xFF000000;
            // The checker and the color overlay are drawn in two separate popover strata passes,
            // the checker first so the color sits above it.
            WLRenderSystem.contentStratum().beginPopover();
            try {
                int light = ColorUtils.withAlpha(CHECKER_LIGHT(), reveal), dark = ColorUtils.withAlpha(CHECKER_DARK(), reveal);
                float cell = ALPHA_CHECKER_CELL * s();
                // Fixed-size cells, ALPHA_CHECKER_CELL * s() each, with the last one clipped at
                // gx1.
                int cols = Math.max(1, (int) Math.ceil((gx1 - gx0) / cell));
                float centerY = (y0 + y1) / 2f;
                graphics.fillCheckerCircle(x0 + r, centerY, r, reveal, false);
                for (int col = 0; col < cols; col++) {
                    float cx0 = gx0 + col * cell, cx1 = Math.min(gx1, cx0 + cell);
                    if (cx1 <= cx0) continue;
                    graphics.fill(cx0, y0, cx1, y0 + r, checkerColor(col, 0, dark, light), null);
                    graphics.fill(cx0, y0 + r, cx1, y1, checkerColor(col, 1, dark, light), null);
                }
            } finally { WLRenderSystem.contentStratum().endPopover(); }
            WLRenderSystem.contentStratum().beginPopover();
            try {
                int transparent = ColorUtils.withAlpha(rgb, 0f), opaque = ColorUtils.withAlpha(rgb, reveal);
                // A gradient between fully transparent and opaque versions of the color over the
                // straight middle, with a solid opaque right cap.
                graphics.fillRoundedGradient(gx0, y0, gx1, y1, transparent, opaque, opaque, transparent, 0f);
                graphics.fillRoundedGradient(x1 - 2f * r, y0, x1, y1, opaque, opaque, opaque, opaque, r);
            } finally { WLRenderSystem.contentStratum().endPopover(); }
            // The knob travels inset by half its rest diameter at a fixed centre height.
            float centerY = (y0 + y1) / 2f, insetX = HUE_KNOB_REST_DIAMETER * s() / 2f;
            alphaKnob.extract(graphics, dt, target01, 0.5f, dragging, false, x0 + insetX, x1 - insetX, centerY, centerY, reveal);
        }

        /**
         * Draws a track, a knob and an accent fill that ends at the knob's center. The knob
         * travels inset by half its rest width; at scale 1 on a 0..100 track, travel is 7..93, so
         * position 0.5 gives a fill 50 wide.
         */
        private void extractSlider(final WLGraphics2D graphics, final float dt,
                                   final float x0, final float x1, final float y,
                                   final float target01, final boolean dragging,
                                   final LiquidKnob knob, final float reveal) {
            float h = SLIDER_TRACK_H * s(), sy0 = y + (SLIDER_ROW_H * s() - h) / 2f;
            graphics.glass().dimensions(x0, sy0, x1 - x0, h).cornerRadius(h / 2f)
                    .style(trackStyle.copy().scaled(s()).opacity(reveal)).extract();
            float restH = SLIDER_KNOB_REST_H * s(), travelMin = x0 + restH * SLIDER_KNOB_RATIO / 2f,
                  travelMax = x1 - restH * SLIDER_KNOB_RATIO / 2f;
            knob.extract(graphics, dt, target01, dragging, dragging, travelMin, travelMax,
                    sy0 + h / 2f, restH, SLIDER_KNOB_PRESS_H * s(), reveal);
            // Uses the knob's animated position, not the target, so the fill stays attached to the
            // knob while it moves.
            float fillW = travelMin + (travelMax - travelMin) * Mth.clamp(knob.position01(), 0f, 1f) - x0;
            graphics.glass().dimensions(x0, sy0, fillW, h).cornerRadius(h / 2f)
                    .style(fillStyle.copy().scaled(s()).opacity(reveal)).extract();
        }

        private void extractChromaRow(final WLGraphics2D graphics, final float dt, final WLColor color,
                                      final float x0, final float x1, final float y, final float reveal) {
            // The cap-height factor centres the label's capitals on the row's middle.
            float textSize = LABEL_SIZE * s(), cap = textSize * 0.59043f;
            float baseline = y + CHROMA_ROW_H * s() / 2f + cap * 0.5f;
            Fonts.SFPRO_DISPLAY.extract(graphics, "Chroma", x0,
                    Fonts.SFPRO_DISPLAY.topForBaseline(baseline, textSize), textSize,
                    ColorUtils.withAlpha(Theme.get().label(), reveal));

            float swW = SWITCH_W * s(), swH = SWITCH_H * s();
            float sx0 = chromaSwitchX0(x1), syc = y + CHROMA_ROW_H * s() / 2f;
            float restH = swH - SWITCH_KNOB_INSET * s() * 2f;
            // The knob shows pressed as soon as the switch is held, but follows dragT only after
            // the drag threshold is passed.
            boolean dragging = drag == Drag.CHROMA && chromaPressed && chromaDragStarted;
            float knobTarget = dragging ? dragT : (color.isRainbow() ? 1f : 0f);
            chromaKnob.extract(graphics, dt, knobTarget, chromaPressed, dragging,
                    chromaTravelMin(x1), chromaTravelMax(x1), syc, restH,
                    swH + SWITCH_KNOB_OUTSET * 2f * s(), reveal);
            // The track color blends off to on by the knob's animated position, so it changes with
            // the knob instead of jumping.
            GlassStyle track = GlassStyle.lerp(switchOffStyle, switchOnStyle, chromaKnob.position01())
                    .layer(PICKER_TRACK_LAYER).fadeKey(switchTrackFadeKey).scaled(s()).opacity(reveal);
            graphics.glass().dimensions(sx0, syc - swH / 2f, swW, swH).cornerRadius(swH / 2f).style(track).extract();
        }

        /**
         * Maps across the whole track without the knob inset: on 0..100, x 25 gives 0.25 and
         * anything outside clamps.
         */
        private float alphaT(double mouseX, float x0, float x1) {
            return Mth.clamp((float) ((mouseX - x0) / (x1 - x0)), 0f, 1f);
        }

        /**
         * Uses the same travel as extractSlider so the knob lands under the pointer: on 0..100 at
         * scale 1, x 50 gives (50 - 7) / 86 = 0.5.
         */
        private float sliderT(double mouseX, float x0, float x1) {
            float restH = SLIDER_KNOB_REST_H * s(), travelMin = x0 + restH * SLIDER_KNOB_RATIO / 2f,
                  travelMax = x1 - restH * SLIDER_KNOB_RATIO / 2f;
            return Mth.clamp((float) ((mouseX - travelMin) / (travelMax - travelMin)), 0f, 1f);
        }

        @Override
        public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick, int panelX, int panelY, int panelW, int panelH) {
            // A right click only goes to the favorites row; every left click inside the panel is
            // consumed, even if nothing is hit.
            if (event.button() != 0 && event.button() != 1) return false;
            ColorPickerBody colorPickerBody = ColorOptionWidget.this.colorPickerBody;
            double mx = event.x(), my = event.y();
            float x0 = panelX + pad(), x1 = panelX + panelW - pad();
            if (event.button() == 1) { colorPickerBody.handleFavoritesRowClick(event, mx, my, x0, favoritesSwatchY(panelY, panelW), swatchSize(panelW)); return true; }
            WLColor color = option.getValue();
            // The body's hex and RGB fields get the first chance; if one takes the click, this
            // popover's fields lose focus.
            if (colorPickerBody.fieldClicked(event, doubleClick, mx, my)) {
                for (AbstractTextEditWidget field : textFields) field.setFocused(false);
                return true;
            }
            AbstractTextEditWidget clicked = null;
            for (AbstractTextEditWidget field : textFields) {
                // A hidden speed field keeps its last drawn rectangle, so it must be skipped or it
                // would catch clicks in empty space.
                if (field == speedField && !showSpeedRow()) continue;
                if (mx >= field.getX() && mx < field.getX() + field.getWidth()
                        && my >= field.getY() && my < field.getY() + field.getHeight()) clicked = field;
            }
            // Any click that reaches here clears the body's focus and leaves focus only on the
            // clicked field, or on none.
            colorPickerBody.clearFieldFocus();
            for (AbstractTextEditWidget field : textFields) field.setFocused(field == clicked);
            if (clicked != null) { clicked.onClick(event, doubleClick); return true; }
            // box
            float by0 = boxY0(panelY), by1 = boxY1(panelY, panelW);
            if (my >= by0 && my < by1 && mx >= x0 && mx < x1) {
                drag = Drag.BOX; colorPickerBody.applyBox(mx, my, x0, x1, by0, by1); return true;
            }
            // hue
            float hy = hueY(panelY, panelW);
            if (my >= hy && my < hy + HUE_H * s() && mx >= x0 && mx < x1) {
                drag = Drag.HUE; colorPickerBody.applyHue(mx, x0, x1); return true;
            }
            // alpha
            float ay = opacitySliderY(panelY, panelW);
            if (option.isAlphaEditable() && my >= ay && my < ay + HUE_H * s() && mx >= x0 && mx < x1) {
                // The alpha byte is rounded from dragT, e.g. 0.5 gives 128.
                drag = Drag.ALPHA; dragT = alphaT(mx, x0, x1); mutate(c -> c.setAlpha(Math.round(dragT * 255f))); return true;
            }
            // chroma
            float cy = chromaY(panelY, panelW), syc = cy + CHROMA_ROW_H * s() / 2f;
            float swH = SWITCH_H * s(), chromaSlop = 2f * s();
            // The chroma hit area is the switch plus 2 * s() on every side.
            if (showChromaRow() && mx >= chromaSwitchX0(x1) - chromaSlop && mx <= x1 + chromaSlop
                    && my >= syc - swH / 2f - chromaSlop && my <= syc + swH / 2f + chromaSlop) {
                // Only the press is recorded; mouseDragged and mouseReleased decide between toggle
                // and drag.
                drag = Drag.CHROMA; chromaPressed = true; chromaDragStarted = false; chromaPressX = (float) mx; return true;
            }
            // speed
            float sy = speedY(panelY, panelW), speedX1 = speedTrackX1(x1);
            if (showSpeedRow() && my >= sy && my < sy + SLIDER_ROW_H * s() && mx >= x0 && mx < speedX1) {
                // Speed is rounded from the track position, e.g. 0.5 gives 50.
                drag = Drag.SPEED; dragT = sliderT(mx, x0, speedX1); mutate(c -> c.setRainbowSpeed(Math.round(dragT * 100f))); return true;
            }
            // swatches
            float swSize = swatchSize(panelW);
            float pSwatchY = popularSwatchY(panelY, panelW);
            if (colorPickerBody.handlePopularRowClick(event, mx, my, x0, pSwatchY, swSize)) return true;
            float fSwatchY = favoritesSwatchY(panelY, panelW);
            if (colorPickerBody.handleFavoritesRowClick(event, mx, my, x0, fSwatchY, swSize)) return true;
            return true;
        }

        @Override
        public boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY, int panelX, int panelY, int panelW, int panelH) {
            final ColorPickerBody colorPickerBody = ColorOptionWidget.this.colorPickerBody;
            final double mx = event.x(), my = event.y();
            final float x0 = panelX + pad(), x1 = panelX + panelW - pad();
            // Each drag target recomputes from the absolute pointer position, not from dragX and
            // dragY.
            switch (drag) {
                case HUE: colorPickerBody.applyHue(mx, x0, x1); break;
                case BOX: colorPickerBody.applyBox(mx, my, x0, x1, boxY0(panelY), boxY1(panelY, panelW)); break;
                case ALPHA: dragT = alphaT(mx, x0, x1); mutate(c -> c.setAlpha(Math.round(dragT * 255f))); break;
                case SPEED: dragT = sliderT(mx, x0, speedTrackX1(x1)); mutate(c -> c.setRainbowSpeed(Math.round(dragT * 100f))); break;
                case CHROMA:
                    // A chroma drag starts only after horizontal movement exceeds 2 * s() from the
                    // press.
                    if (!chromaDragStarted && Math.abs((float) mx - chromaPressX) > CHROMA_DRAG_START_THRESHOLD * s()) chromaDragStarted = true;
                    if (chromaDragStarted) {
                        float travelMin = chromaTravelMin(x1), travelMax = chromaTravelMax(x1);
                        dragT = Mth.clamp((float) ((mx - travelMin) / (travelMax - travelMin)), 0f, 1f);
                    }
                    break;
                default:
                    // With no control dragging, the drag goes to whichever text field has focus,
                    // the body's fields first.
                    if (colorPickerBody.isFieldFocused()) return colorPickerBody.fieldDragged(event, dragX, dragY);
                    AbstractTextEditWidget focused = focusedTextField();
                    return focused != null && focused.mouseDragged(event, dragX, dragY);
            }
            return true;
        }

        @Override
        public boolean mouseReleased(MouseButtonEvent event) {
            // The body always gets the release so its own press state can end, whatever drag was
            // active.
            colorPickerBody.release(event.x(), event.y());
            if (drag == Drag.CHROMA) {
                boolean value = option.getValue().isRainbow();
                // A dragged switch settles on whichever side dragT is past the middle and writes
                // only if that changes the value; a tap inverts the current value.
                if (chromaDragStarted) {
                    boolean next = dragT > 0.5f;
                    if (next != value) mutate(c -> c.setRainbow(next));
                } else if (chromaPressed) { mutate(c -> c.setRainbow(!value)); }
                chromaPressed = false; chromaDragStarted = false;
            }
            // Always returns false after ending the drag.
            drag = Drag.NONE; return false;
        }

        @Override
        public boolean keyPressed(KeyEvent event) {
            ColorPickerBody colorPickerBody = ColorOptionWidget.this.colorPickerBody;
            // A focused body field takes keys before this popover's own fields.
            if (colorPickerBody.isFieldFocused()) return colorPickerBody.fieldKeyPressed(event);
            AbstractTextEditWidget focused = focusedTextField();
            return focused != null && focused.keyPressed(event);
        }

        @Override
        public boolean charTyped(CharacterEvent event) {
            ColorPickerBody colorPickerBody = ColorOptionWidget.this.colorPickerBody;
            if (colorPickerBody.isFieldFocused()) return colorPickerBody.fieldCharTyped(event);
            AbstractTextEditWidget focused = focusedTextField();
            return focused != null && focused.charTyped(event);
        }

        private AbstractTextEditWidget focusedTextField() {
            // Returns the first focused field; at most one is focused after a click.
            for (AbstractTextEditWidget field : textFields) if (field.isFocused()) return field;
            return null;
        }
    }

    /**
     * Numeric entry for rainbow speed, at most three characters.
     */
    private final class SpeedField extends AbstractTextEditWidget {
        SpeedField() { super(0, 0, 1, 1); setMaxLength(3); }

        /**
         * Strips everything but digits, so pasting "7a5" inserts "75".
         */
        @Override protected void insertText(String raw) {
            StringBuilder digits = new StringBuilder(raw.length());
            for (int i = 0; i < raw.length(); i++) { char c = raw.charAt(i); if (Character.isDigit(c)) digits.append(c); }
            super.insertText(digits.toString());
        }

        /**
         * Empty text is ignored and any number is clamped to 0..100 before being stored, e.g.
         * "150" stores 100; the field keeps its typed text until it loses focus and the next frame
         * refreshes it.
         */
        @Override protected void onTextChanged() {
            String text = getValue(); if (text.isEmpty()) return;
            int parsed; try { parsed = Integer.parseInt(text); } catch (NumberFormatException ignored) { return; }
            int clamped = Math.max(0, Math.min(100, parsed));
            mutate(c -> c.setRainbowSpeed(clamped));
        }

        @Override protected void extract(WLGraphics2D graphics, int mouseX, int mouseY, float a) {
            float uiScale = ColorOptionWidget.this.uiScale;
            float alpha = Math.max(0f, Math.min(1f, getAlpha()));
            // Nothing is drawn while nearly invisible.
            if (alpha <= 0.001f) return;
            float dt = WLRenderSystem.frameDeltaSeconds();
            extractFieldGlass(graphics, speedFieldStyle, alpha, uiScale, dt);
            float textStartX = getX() + 4f * uiScale;
            float innerWidth = Math.max(4f, getWidth() - 8f * uiScale);
            // The font size is limited to 55% of the field height so the text fits short fields.
            float size = Math.min(OptionRowWidget.LABEL_SIZE * uiScale, getHeight() * 0.55f);
            String visible = layoutText(textStartX, innerWidth, size);
            float capHeight = size * 0.7f;
            float baseline = getY() + getHeight() / 2f + capHeight * 0.5f;
            float textTop = Fonts.SFPRO_DISPLAY.topForBaseline(baseline, size);
            if (!visible.isEmpty()) Fonts.SFPRO_DISPLAY.extract(graphics, visible, textStartX, textTop, size,
                    ColorUtils.withAlpha(Theme.get().label(), alpha));
            // An empty placeholder is passed, so an empty field shows only the caret.
            extractCaretAndSelection(graphics, "", textStartX, size, alpha, uiScale);
        }

        @Override public boolean keyPressed(KeyEvent event) {
            // Shared editing keys are tried first; Enter, keypad Enter and Escape then just drop
            // focus and are consumed.
            if (handleCommonKeyPress(event)) return true;
            if (!isFocused() || !active) return false;
            switch (event.key()) {
                case GLFW.GLFW_KEY_ENTER, GLFW.GLFW_KEY_KP_ENTER, GLFW.GLFW_KEY_ESCAPE -> { setFocused(false); return true; }
                default -> { return false; }
            }
        }
    }
}
