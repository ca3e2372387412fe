package main.walksy.lib.core.gui.widget.options;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import main.walksy.lib.api.config.option.Option;
import main.walksy.lib.api.config.option.OptionDescription;
import main.walksy.lib.core.gui.WLScreen;
import main.walksy.lib.core.gui.liquid.LiquidRect;
import main.walksy.lib.core.gui.modal.PopoverHost;
import main.walksy.lib.core.gui.style.Theme;
import main.walksy.lib.core.gui.style.Type;
import main.walksy.lib.core.gui.widget.PressGate;
import main.walksy.lib.core.gui.widget.ScrollPanel;
import main.walksy.lib.core.gui.widget.WLWidget;
import main.walksy.lib.core.render.Cursors;
import main.walksy.lib.core.render.WLGraphics2D;
import main.walksy.lib.core.render.WLRenderSystem;
import main.walksy.lib.core.render.font.Fonts;
import main.walksy.lib.core.render.texture.Icons;
import main.walksy.lib.core.utils.ColorUtils;
import main.walksy.lib.core.utils.MathUtils;

import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.util.Mth;

import org.jetbrains.annotations.Nullable;

/**
 Base widget for one {@link Option} row.
 <p>
 Subclasses provide the control via {@link #extractControl}; the base draws the left-aligned name, handles layout, and
 expands to fit a wrapped secondary description beneath the label bar.

 @param <T> option value type
 */
public abstract class OptionRowWidget<T> extends WLWidget
implements ScrollPanel.Revalidating,
           ScrollPanel.ClickInterceptor,
           ScrollPanel.PositionalFade {

    /**
     Option row label size, in UI (design) pixels: the "Subheadline" type size. Scaled into screen pixels at render time
     via {@link WLScreen#uiScaleFactor}.
     */
    public static final float LABEL_SIZE = Type.SUBHEADLINE.size();

    /** Left/right inset for the label and control, in UI pixels (scaled to screen at use). */
    protected static final float PADDING = 8f;

    /**
     Secondary description (the dim footnote under a row) size, in UI pixels: the "Footnote" type size. Scaled into
     screen pixels at render time via {@link WLScreen#uiScaleFactor}.
     */
    protected static final float DESCRIPTION_SIZE = Type.FOOTNOTE.size();

    /** Gap above the description, in UI pixels (scaled at use). */
    protected static final float DESCRIPTION_TOP_GAP = 1f;

    /** Line height as a multiple of the description font size. */
    protected static final float DESCRIPTION_LINE_SPACING = 1.28f;

    /** Space below the description, in UI pixels (scaled to screen at use). */
    protected static final float DESCRIPTION_BOTTOM_GAP = 4f;

    /** Height of a {@link OptionDescription.Type#RENDER} band, in UI pixels (scaled at use). */
    private static final float DESCRIPTION_RENDER_HEIGHT = 40f;

    /** Speed, in 1/s, that an unavailable row dims/brightens toward its new state ({@link #availability}). */
    private static final float AVAIL_SPEED = 10f;

    /** Dim factor applied to a row's content while its option is unavailable. */
    private static final float AVAIL_DIM = 0.4f;

    /** Gap between a row's label and its reset mark, in UI pixels (scaled at use). */
    private static final float RESET_GAP = 5f;

    /** Reset-mark glyph size as a multiple of the label size. */
    private static final float RESET_SIZE_RATIO = 1.1f;

    /** Speed, in 1/s, that the reset mark fades in/out and its hover color settles. */
    private static final float RESET_SPEED = 14f;

    /** Click slop around the reset mark beyond its visible bounds, in UI pixels (scaled at use). */
    private static final float RESET_SLOP = 3f;

    protected final Option<T> option;
    protected final RowContext ctx;
    /**
     * Captured once, so a later UI scale change doesn't resize an existing row.
     */
    protected final float uiScale;

    // Row height as built (label bar); getHeight() is this plus the description and extra bands. Kept so the row can
    // be re-laid out from its natural size.
    private int baseHeight;

    // Dim factor of this row's content, from AVAIL_DIM (unavailable) up to 1 (available).
    private float availAnim = 1f;

    // The raw availability 0..1 behind availAnim, eased toward the option's current availability.
    private float availFade = 1f;

    // Wrapped-description cache: measuring with SFPRO_DISPLAY + word wrapping is costly, so we wrap once per
    // (text, width) and reuse the lines every frame.
    private List<String> descriptionCache;
    private float descriptionCacheWidth = -1f;
    private String descriptionCacheText;

    // Optional reset mark: a press gate and a hover/fade so it doesn't instantly snap.
    private final PressGate resetGate = new PressGate();
    /**
     * Shared by the chip and the glyph mark; the chip pins resetAnim to 1.
     */
    private float resetAnim, resetHover;  // 0..1 presence / hover
    private float resetX0, resetY0, resetX1, resetY1; // scaled hit rect

    // Optional reset button (in place of the inline label glyph): a labeled pill pinned to a fixed right inset so it
    // aligns across every row. When {@link #resetLabel} is set it replaces the glyph entirely.
    @Nullable
    private BooleanSupplier resetChanged;
    @Nullable
    private Runnable resetAction;
    @Nullable
    private String resetLabel;
    private float resetRightInset; // distance from the row's right edge to the chip's right edge, UI px

    @Nullable
    private Integer labelColorOverride; // null = default label color

    // Scroll-fade band the owner keeps in sync with the view.
    private float fadeTop, fadeHeight;

    /**
     Marks this row's reset affordance as a labeled pill anchored to the row's right edge (a fixed {@code rightInset},
     in UI pixels) instead of the inline label glyph, so it lines up vertically with every other row.

     @param label      the pill's text
     @param rightInset distance from the row's right edge to the pill's right edge, UI px
     @param changed    when the reset is meaningful (e.g. drifted from default)
     @param action     applied verbatim on click
     */
    public void setResetButton(String label, float rightInset, BooleanSupplier changed, Runnable action) {
        this.resetLabel = label;
        this.resetRightInset = rightInset;
        this.resetChanged = changed;
        this.resetAction = action;
    }

    /** Recolors this row's label; pass {@code null} to restore the default. Ignored while the row is unavailable. */
    public void setLabelColor(@Nullable Integer argb) { this.labelColorOverride = argb; }

    /** Name-label color, theme-derived each frame. */
    public static int LABEL_COLOR() { return Theme.get().label(); }

    /** Name-label color on an unavailable row, theme-derived each frame. */
    protected static int LABEL_COLOR_DISABLED() { return Theme.get().tertiaryLabel(); }

    protected OptionRowWidget(Option<T> option, RowContext ctx, int x, int y, int width, int height) {
        super(x, y, width, height);
        this.option = option;
        this.ctx = ctx;
        this.uiScale = WLScreen.uiScaleFactor();
        // Runs again now that option and uiScale are set; the base constructor's own call took the
        // early branch, so baseHeight stayed 0 and no description height was added.
        setHeight(height);
    }

    /**
     Lays the row out from its label-bar {@code height} plus any {@linkplain #extraBandHeight extra band} and secondary
     description.
     */
    @Override
    public void setHeight(int height) {
        if (option == null) { super.setHeight(height); return; } // base-constructor call, before we finish initializing
        this.baseHeight = height;
        // Total height is the label bar plus the rounded extra and description bands. At uiScale
        // 1, a RENDER description adds 1 + 40 + 4 = 45 px.
        super.setHeight(height + Math.round(descriptionHeight() + extraBandHeight()));
    }

    /** Re-applies the row's natural height from its label-bar height. */
    @Override
    public void revalidateSize() {
        setHeight(baseHeight);
    }

    /** Height of the optional band between the label bar and the description (e.g. the color row). */
    protected float extraBandHeight() {
        return 0f;
    }

    /** The whole-widget alpha times the scroll fade at the row's label line. */
    protected final float bandAlpha() {
        return bandAlphaAt(labelLineY());
    }

    /** This widget's whole-widget alpha times the scroll fade at screen-y {@code y}. */
    protected final float bandAlphaAt(float y) {
        // The widget alpha is clamped to 0..1 before the scroll fade multiplies it.
        return Mth.clamp(getAlpha(), 0f, 1f) * fadeAt(y);
    }

    /**
     The screen-y at which this row's control fades: the bottom of the base row when it extends past the label band,
     otherwise the label line.
     */
    protected float controlFadeY() {
        float controlBottom = getY() + baseHeight;
        // The control fades at the base row's bottom only when the base row is more than 1 px
        // taller than the label band.
        return controlBottom > getY() + rowLabelHeight() + 1f ? controlBottom : labelLineY();
    }

    /** Receives the band this row fades across. */
    @Override
    public void setFadeBand(float top, float height) {
        this.fadeTop = top;
        this.fadeHeight = height;
    }

    /** The row's scroll fade at screen-y {@code y}. */
    private float fadeAt(float y) {
        return ScrollPanel.fadeAt(y, fadeTop, fadeHeight);
    }

    /** The vertical center of the label band. */
    private float labelLineY() {
        return getY() + rowLabelHeight() / 2f;
    }

    /** Top of the {@linkplain #extraBandHeight extra band} (just under the label bar). */
    protected final float extraBandTop() {
        return getY() + rowLabelHeight();
    }

    /**
     Height of this row's secondary description, or {@code 0} when it has none. A
     {@linkplain main.walksy.lib.api.config.option.OptionDescription.Type#RENDER renderer} gets a fixed
     {@link #DESCRIPTION_RENDER_HEIGHT} band; {@linkplain main.walksy.lib.api.config.option.OptionDescription.Type#TEXT text}
     is wrapped to the description width. Measured in screen pixels (UI sizes times {@link #uiScale}).
     */
    protected final float descriptionHeight() {
        OptionDescription description = option == null ? null : option.getDescription();
        if (description == null)
            return 0;
        if (description.getType() == OptionDescription.Type.RENDER)
            return description.getRenderer() == null ? 0 : DESCRIPTION_TOP_GAP * uiScale + DESCRIPTION_RENDER_HEIGHT * uiScale + DESCRIPTION_BOTTOM_GAP * uiScale;
        // No wrapped lines means no band at all.
        List<String> lines = descriptionLines();
        if (lines.isEmpty())
            return 0;
        return DESCRIPTION_TOP_GAP * uiScale + lines.size() * DESCRIPTION_SIZE * uiScale * DESCRIPTION_LINE_SPACING + DESCRIPTION_BOTTOM_GAP * uiScale;
    }

    private List<String> descriptionLines() {
        OptionDescription description = option == null ? null : option.getDescription();
        if (description == null || description.getType() != OptionDescription.Type.TEXT || description.getText() == null)
            return List.of();
        String text = description.getText().get();
        if (text == null || text.isBlank())
            return List.of(); // a blank body reserves no band (it would only paint empty lines)
        float width = descriptionWidth();
        // Width is compared exactly as a float, so any change in row width or text rewraps; the
        // text is fetched from its supplier on every call.
        if (descriptionCache != null && descriptionCacheWidth == width && text.equals(descriptionCacheText))
            return descriptionCache;
        descriptionCacheText = text;
        descriptionCacheWidth = width;
        descriptionCache = wrapDescription(text, width);
        return descriptionCache;
    }

    /** Width available to the description: the row's left padding to the control zone's left edge (at least 1). */
    private float descriptionWidth() {
        // The width spans from the left padding to the control zone. A 400 px row at x 0 and
        // uiScale 1 gives 220 − 8 = 212; the floor of 1 keeps very narrow rows from getting a zero
        // or negative width.
        return Math.max(1f, controlAreaX() - (getX() + PADDING * uiScale));
    }

    /** Wraps {@code text} to {@code maxWidth} at the description font size; see {@link #wrapAt}. */
    private List<String> wrapDescription(String text, float maxWidth) {
        return wrapAt(text, maxWidth, DESCRIPTION_SIZE * uiScale);
    }

    /**
     Wraps {@code text} to {@code maxWidth} at font {@code size}, honoring explicit {@code "\n"} paragraphs. A single
     over-long word still gets its own line; never hyphenates or splits.
     */
    protected final List<String> wrapAt(String text, float maxWidth, float size) {
        List<String> lines = new ArrayList<>();
        // The -1 limit keeps trailing empty paragraphs, so "a\n" yields two lines, the second one
        // empty.
        for (String paragraph : text.split("\n", -1)) {
            StringBuilder line = new StringBuilder();
            for (String word : paragraph.split(" ")) {
                String candidate = line.isEmpty() ? word : line + " " + word;
                // An empty line always takes the next word, so a word wider than maxWidth still
                // gets placed on its own line.
                if (!line.isEmpty() && Fonts.SFPRO_DISPLAY.width(candidate, size) > maxWidth) {
                    lines.add(line.toString());
                    line = new StringBuilder(word);
                } else
                    line = new StringBuilder(candidate);
            }
            lines.add(line.toString());
        }
        // An unmodifiable list, so callers can't alter the cached lines.
        return List.copyOf(lines);
    }

    // Draws the row's description in the band at the bottom of the row: either the custom renderer, or the wrapped
    // text lines faded with the widget alpha.
    private void extractDescription(WLGraphics2D graphics) {
        OptionDescription description = option.getDescription();
        if (description == null)
            return;
        float height = descriptionHeight();
        if (height <= 0)
            return;
        // The description sits at the bottom of the row, so any extra band lies between it and the
        // label bar.
        float top = getY() + getHeight() - height + DESCRIPTION_TOP_GAP * uiScale;
        float x = getX() + PADDING * uiScale;
        if (description.getType() == OptionDescription.Type.RENDER) {
            // Clip the renderer to the reserved band.
            int bandH = Math.round(DESCRIPTION_RENDER_HEIGHT * uiScale);
            graphics.enableScissor(Math.round(x), Math.round(top), Math.round(x + descriptionWidth()), Math.round(top) + bandH);
            try {
                description.getRenderer().accept(graphics, new OptionDescription.Panel(Math.round(x), Math.round(top), Math.round(descriptionWidth()), bandH));
            } catch (RuntimeException ignored) {
                // A failing renderer must not take the render loop down with it.
            } finally {
                graphics.disableScissor();
            }
            return;
        }
        // Painted per line, so each line fades with its own position in the scroll band.
        float size = DESCRIPTION_SIZE * uiScale;
        float lineHeight = size * DESCRIPTION_LINE_SPACING;
        float baseAlpha = Mth.clamp(getAlpha(), 0f, 1f) * (dimsDescription() ? availAnim : 1f);
        float y = top;
        for (String line : descriptionLines()) {
            // Each line's fade is sampled at its vertical middle.
            float lineAlpha = baseAlpha * fadeAt(y + lineHeight / 2f);
            if (lineAlpha > 0.001f)
                Fonts.SFPRO_DISPLAY.extract(graphics, line, x, Fonts.SFPRO_DISPLAY.topForBaseline(y + size * 0.80f, size),
                                            size, ColorUtils.withAlpha(Theme.get().secondaryLabel(), lineAlpha));
            y += lineHeight;
        }
    }

    /** Opens {@code content} as an anchored popover overlay; {@code false} when the row has no popover host. */
    protected final boolean openPopover(LiquidRect anchor, PopoverHost.PopoverContent content) {
        // Returns false, without opening anything, when there is no context or it has no popover
        // handler.
        if (this.ctx == null || this.ctx.onOpenPopover() == null)
            return false;
        this.ctx.onOpenPopover().accept(anchor, content);
        return true;
    }

    /** Dismisses any open row popover. */
    protected final void closePopover() {
        if (this.ctx != null && this.ctx.onClosePopover() != null)
            this.ctx.onClosePopover().run();
    }

    @Override
    protected final void extract(WLGraphics2D graphics, int mouseX, int mouseY, float partialTick) {
        // The availability fade and the description focus are updated before the early return, so
        // they keep moving even while the row draws nothing.
        float dt = WLRenderSystem.frameDeltaSeconds();
        // Hovering this row (not through a popover) focuses its description.
        boolean hovered = this.isHovered() && this.active && !coveredByOverlay(mouseX, mouseY);
        // Ease the availability fade, then map it onto the dim range [AVAIL_DIM, 1].
        boolean available = this.option.isAvailable();
        this.availFade = MathUtils.approach(this.availFade, available ? 1f : 0f, AVAIL_SPEED, dt);
        // Maps the 0..1 fade onto [AVAIL_DIM, 1]; a fade of 0.5 gives 0.4 + 0.6 × 0.5 = 0.7.
        this.availAnim = AVAIL_DIM + (1f - AVAIL_DIM) * this.availFade;
        if (hovered && this.ctx != null && this.ctx.onFocusDescription() != null)
            this.ctx.onFocusDescription().accept(this.option);
        // This return also skips the description, which otherwise does its own per-line fading
        // below.
        if (Mth.clamp(this.getAlpha(), 0f, 1f) * this.availAnim <= 0.001f)
            return; // fully faded — nothing to draw
        // The row's label fades at the label line; its control at controlFadeY(), with the reset mark riding the label.
        float alpha = this.bandAlpha() * this.availAnim;
        float controlAlpha = this.bandAlphaAt(this.controlFadeY()) * this.availAnim;
        if (alpha > 0.001f) {
            float labelSize = LABEL_SIZE * this.uiScale;
            // Cap height ratio of the label font, so the cap midpoint lands on the label band's center.
            float capHeight = labelSize * 0.59043f;
            // Baseline sits half a cap height below the band center. For example, a 20 px label in
            // a 22 px band has a cap height of about 11.8, so the baseline lands at y + 11 + 5.9.
            float baseline = this.getY() + this.rowLabelHeight() / 2f + capHeight * 0.5f;
            float textTop = Fonts.SFPRO_DISPLAY.topForBaseline(baseline, labelSize);
            // The unavailable color wins over any labelColorOverride.
            int labelColor = available ? (this.labelColorOverride == null ? LABEL_COLOR() : this.labelColorOverride) : LABEL_COLOR_DISABLED();
            Fonts.SFPRO_DISPLAY.extract(graphics, this.option.getName(), this.getX() + PADDING * this.uiScale, textTop, labelSize, ColorUtils.withAlpha(labelColor, this.labelAlpha(alpha)));
            // Reset mark, just right of the label: tertiary by default, full label color on hover, and it fades in once
            // drifted instead of appearing instantly. A row-supplied reset button replaces it.
            float labelRight = this.getX() + PADDING * this.uiScale + Fonts.SFPRO_DISPLAY.width(this.option.getName(), labelSize);
            // baseline minus half the cap height is the label band's center, which the mark and
            // chip center on.
            this.extractResetMark(graphics, labelRight, baseline - capHeight * 0.5f, labelSize, mouseX, mouseY, dt, alpha, available);
        }
        if (controlAlpha > 0.001f)
            this.extractControl(graphics, mouseX, mouseY, dt, controlAlpha, available);
        // The description is drawn even when the label and control are faded out; each line checks
        // its own alpha.
        this.extractDescription(graphics);
    }

    /** Reset-mark / reset-button visibility: a supplied "changed" test, else the option's own meaningful-reset. */
    private boolean resettable(boolean available) {
        // Only setResetButton assigns resetAction, and it always sets resetChanged with it; a
        // supplied button ignores availability, unlike the option's own reset.
        if (this.resetAction != null)
            return this.resetChanged.getAsBoolean();
        return available && this.option.canReset() && this.option.hasChanged();
    }

    /**
     The row's reset <em>button</em>: a quiet rounded chip pinned to the right edge at {@link #resetRightInset}, so every
     row carries the same affordance in the same spot. It is always drawn, but only hit-testable while enabled.
     */
    private void extractResetChip(WLGraphics2D graphics, float centerY, int mouseX, int mouseY, float dt, float alpha) {
        boolean enabled = this.resetChanged.getAsBoolean();
        // A stable chip at full presence — no fade-in.
        this.resetAnim = 1f;
        float size = Type.CAPTION1.size() * this.uiScale;
        // The text is centered at the draw call, so the 11 UI px of extra width becomes 5.5 px on
        // each side.
        float w = Fonts.SFPRO_DISPLAY_MEDIUM.width(this.resetLabel, size) + 11f * this.uiScale;
        // The chip is 1.7 times the caption size tall, and the corner radius below is 0.34 of that
        // height.
        float h = size * 1.7f;
        float x1 = this.getX() + this.getWidth() - this.resetRightInset * this.uiScale;
        float x0 = x1 - w;
        float y0 = centerY - h / 2f;
        // A disabled chip collapses its hit rect to zero width (resetX1 equals resetX0), so
        // interceptClick rejects every x even though the chip is still drawn.
        this.resetX0 = x0; this.resetY0 = y0; this.resetX1 = enabled ? x1 : x0; this.resetY1 = y0 + h;
        boolean hovered = enabled && !PopoverHost.anyOpen() && mouseX >= x0 && mouseX < x1 && mouseY >= y0 && mouseY < y0 + h;
        WLRenderSystem.cursors().requestIf(hovered, Cursors.Cursor.POINTER);
        this.resetHover = MathUtils.approach(this.resetHover, hovered ? 1f : 0f, RESET_SPEED, dt);

        // This is only the RGB ink, with no alpha; the fill's alpha is packed into the top byte
        // next.
        int ink = Theme.get().isDark() ? 0xFFFFFF : 0;
        float fillAlpha = enabled ? (0.10f + 0.12f * this.resetHover) : 0.05f;
        // Alpha byte from fillAlpha: 0.10 gives 26, fully hovered 0.22 gives 56, disabled 0.05
        // gives 13.
        int fill = ColorUtils.withAlpha((Math.round(fillAlpha * 255f) << 24) | ink, alpha);
        graphics.fillRoundedGradient(x0, y0, x1, y0 + h, fill, fill, fill, fill, h * 0.34f);
        int text = ColorUtils.withAlpha(enabled ? Theme.get().label() : Theme.get().tertiaryLabel(), alpha);
        float capHeight = size * 0.59043f;
        float top = Fonts.SFPRO_DISPLAY_MEDIUM.topForBaseline(centerY + capHeight * 0.5f, size);
        Fonts.SFPRO_DISPLAY_MEDIUM.extract(graphics, this.resetLabel, x0 + (w - Fonts.SFPRO_DISPLAY_MEDIUM.width(this.resetLabel, size)) / 2f, top, size, text);
    }

    /**
     The reset mark just right of the label, vertically centered on the label's {@code centerY} so the two read as one
     line. Drawn only while visible; clicks are taken only once it is mostly faded in. With a
     {@linkplain #setResetButton reset button} configured it draws the labeled pill instead.
     */
    private void extractResetMark(WLGraphics2D graphics, float labelRight, float centerY, float labelSize, int mouseX,
                                  int mouseY, float dt, float alpha, boolean available) {
        if (this.resetLabel != null) {
            this.extractResetChip(graphics, centerY, mouseX, mouseY, dt, alpha);
            return;
        }
        boolean show = this.resettable(available);
        this.resetAnim = MathUtils.approach(this.resetAnim, show ? 1f : 0f, RESET_SPEED, dt);
        // Collapsing the hit rect here keeps a faded-out mark from taking clicks at its old
        // position.
        if (this.resetAnim <= 0.001f) { // hidden: no hit area
            this.resetX1 = this.resetX0;
            return;
        }
        float size = labelSize * RESET_SIZE_RATIO, x = labelRight + RESET_GAP * this.uiScale, y = centerY - size / 2f;
        float slop = RESET_SLOP * this.uiScale;
        // The slop widens each side; at uiScale 2 the hit rect extends 6 px beyond the glyph.
        this.resetX0 = x - slop; this.resetY0 = y - slop; this.resetX1 = x + size + slop; this.resetY1 = y + size + slop;
        // Including show means a mark that is fading out doesn't react to hover.
        boolean hovered = show && !PopoverHost.anyOpen() && mouseX >= this.resetX0 && mouseX < this.resetX1 && mouseY >= this.resetY0 && mouseY < this.resetY1;
        WLRenderSystem.cursors().requestIf(hovered, Cursors.Cursor.POINTER);
        this.resetHover = MathUtils.approach(this.resetHover, hovered ? 1f : 0f, RESET_SPEED, dt);
        int color = ColorUtils.lerpColor(Theme.get().tertiaryLabel(), Theme.get().label(), this.resetHover);
        Icons.RESET.extract(graphics, x, y, size, ColorUtils.withAlpha(color, alpha * this.resetAnim));
    }

    @Override
    public boolean interceptClick(MouseButtonEvent event) {
        // Only act once the mark is mostly visible, no popover is open, and a reset is meaningful.
        if (this.resetAnim < 0.5f || PopoverHost.anyOpen() || !this.resettable(this.option.isAvailable()))
            return false;
        if (event.x() < this.resetX0 || event.x() >= this.resetX1 || event.y() < this.resetY0 || event.y() >= this.resetY1)
            return false;
        // The rect is copied as it stood at press time, so the gate's release test uses the same
        // bounds even if the next frame moves the mark.
        float x0 = this.resetX0, y0 = this.resetY0, x1 = this.resetX1, y1 = this.resetY1;
        // The reset is handed to resetGate instead of running on press; interceptRelease feeds the
        // release point back to the same gate.
        return this.resetGate.arm((mx, my) -> mx >= x0 && mx < x1 && my >= y0 && my < y1, () -> {
            if (this.resetAction != null) {
                this.resetAction.run();
                return;
            }
            // The value is reset before runChange, so change handlers see the reset value.
            this.option.reset();
            this.option.runChange();
        });
    }

    @Override
    public boolean interceptRelease(MouseButtonEvent event) {
        return this.resetGate.release(event.x(), event.y());
    }

    /** Whether the description dims along with the row's availability. */
    protected boolean dimsDescription() {
        return true;
    }

    /** The row's raw availability fade: 0 when its option is unavailable, easing to 1 as it becomes available. */
    protected final float availability() {
        return this.availFade;
    }

    /** Whether the cursor at {@code mouseX/Y} is over an open popover panel. */
    protected static boolean coveredByOverlay(double mouseX, double mouseY) {
        return PopoverHost.anyPanelContains(mouseX, mouseY);
    }

    /** Draw the row's control at {@code alpha} under the mouse. */
    protected abstract void extractControl(WLGraphics2D graphics, int mouseX, int mouseY, float dt, float alpha, boolean available);

    /** Height of the label/control band (the row's collapsed height, above any description). */
    protected float rowLabelHeight() {
        // The label band is 22 UI px, capped by the row height; at uiScale 1.5 that is 33 px.
        return Math.min(this.getHeight(), 22f * this.uiScale);
    }

    /** Whether the row should react: the widget is active <em>and</em> its option is available. */
    protected final boolean isInteractive() {
        return this.active && this.option.isAvailable();
    }

    /** Whether the cursor is over the label/control band of this row (and not in the description band). */
    protected final boolean isOverRow(double mouseX, double mouseY) {
        return mouseX >= this.getX() && mouseX < this.getX() + this.getWidth()
                && mouseY >= this.getY() && mouseY < this.getY() + this.rowLabelHeight();
    }

    /** Left edge of the control zone (right-aligned controls/previews live in {@code [controlAreaX, getX() + getWidth() - PADDING)}). */
    protected float controlAreaX() {
        // The control zone starts at 55% of the row's width; a 400 px row at x 0 starts it at 220.
        return this.getX() + this.getWidth() * 0.55f;
    }

    /** Width of the control zone. */
    protected float controlAreaWidth() {
        return this.getX() + this.getWidth() - PADDING * this.uiScale - this.controlAreaX();
    }

    /** The alpha the row's name label paints with, given the band {@code alpha}; subclasses may override it to drive
     the label fade themselves. */
    protected float labelAlpha(float alpha) {
        return alpha;
    }
}
