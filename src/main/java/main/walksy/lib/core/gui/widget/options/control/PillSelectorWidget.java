/*
 * A pill-shaped dropdown selector. It draws the current value's label and a sideways chevron
 * inside a pressable glass pill, and open() hands a scrollable list of every value to the host
 * through openAt. Each extract call records the pill's local and screen geometry in fields that
 * isOverPill, open and the nested popover all read, so extract must run at least once before open
 * gives a useful anchor. The popover lists the current value first so that its row sits over the
 * pill, and it morphs from the pressed pill's shape. Picking a row calls onChange and then
 * closePopover, while the popover's callbacks drive popoverActive and landing back on the outer
 * widget.
 */
package main.walksy.lib.core.gui.widget.options.control;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import main.walksy.lib.core.gui.liquid.LiquidRect;
import main.walksy.lib.core.gui.liquid.MorphProfile;
import main.walksy.lib.core.gui.modal.PopoverHost;
import main.walksy.lib.core.gui.style.Theme;
import main.walksy.lib.core.gui.style.UiStyle;
import main.walksy.lib.core.gui.widget.ModWidget;
import main.walksy.lib.core.gui.widget.PressFeel;
import main.walksy.lib.core.gui.widget.PressGate;
import main.walksy.lib.core.gui.widget.ResetButton;
import main.walksy.lib.core.gui.widget.ScrollGlide;
import main.walksy.lib.core.gui.widget.WLButton;
import main.walksy.lib.core.gui.widget.options.OptionRowWidget;
import main.walksy.lib.core.gui.widget.options.RowContext;
import main.walksy.lib.core.render.Cursors;
import main.walksy.lib.core.render.DevicePixels;
import main.walksy.lib.core.render.WLGraphics2D;
import main.walksy.lib.core.render.WLRenderSystem;
import main.walksy.lib.core.render.font.Fonts;
import main.walksy.lib.core.render.font.msdf.MsdfFont;
import main.walksy.lib.core.render.glass.api.GlassStyle;
import main.walksy.lib.core.render.texture.Icons;
import main.walksy.lib.core.utils.ColorUtils;
import main.walksy.lib.core.utils.MathUtils;

import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.util.Mth;

import org.joml.Matrix3x2fStack;

public final class PillSelectorWidget<T> {

    /**
     * Press feedback for the pill; pressedScreenRect reads its current x, y, w and h so the
     * popover morph starts from the pill's pressed shape.
     */
    private final PressFeel feel = new PressFeel();

    /**
     * Optional press source set by heldBy; while it is null the pill is never updated as pressed.
     */
    private BooleanSupplier held;

    private static final float TEXT_INSET = 8f;

    private static final float HOVER_SPEED = 14f;

    private static final float ROW_HOVER_HIGHLIGHT = 0.50f;

    private static final float ROW_INSET_X = 4f;

    private static final float ROW_INSET_Y = 3f;

    private static final float DIM_ALPHA = 0.75f;

    /**
     * Seconds for the popover's material blend to go from 0 to 1; the out constant below is for 1
     * to 0, and both are used in extractRows.
     */
    private static final float MATERIALIZE_IN_SECONDS = 0.24f;

    private static final float MATERIALIZE_OUT_SECONDS = 0.20f;

    private static final float SCROLL_GLIDE_SPEED = 18f;

    private static final float SCROLL_BAR_W = 1.5f;

    private static final float SCROLL_BAR_INSET = 2.5f;

    private static final float SCROLL_BAR_END_INSET = 6f;

    /**
     * The supplier gives the current value, onChange receives a picked row, and values fixes the
     * row order after the current value.
     */
    private final Supplier<T> value;
    private final Consumer<T> onChange;
    private final List<T> values;
    private final Function<T, String> label;

    private final GlassStyle pillStyle;

    private final float uiScale;

    private final int panelLayer;

    private final RowContext.OpenAt openAt;

    private final Runnable closePopover;

    /**
     * Pill rectangle in local drawing coordinates, rewritten on every extract and read by
     * isOverPill, extractPillLabel and pressedScreenRect.
     */
    private float pillX0;
    private float pillY0;
    private float pillW;
    private float pillH;

    /**
     * The same rectangle projected through the pose; it equals the local values when localAnchors
     * is set or the pose is not axis aligned.
     */
    private float screenX0;
    private float screenY0;
    private float screenW;
    private float screenH;

    private boolean localAnchors;

    /**
     * Caps the popover height in rows; the default effectively never limits it.
     */
    private int maxVisibleRows = Integer.MAX_VALUE;

    /**
     * True from open() until the popover's onClosed; while true, pill hover is ignored and only
     * the pill glass is drawn.
     */
    private boolean popoverActive;

    /**
     * Opacity factor from 0 to 1 pushed by the popover host through landing(); it fades the pill
     * glass while the popover is open.
     */
    private float landing;

    private float hoverAnim;

    public PillSelectorWidget(Supplier<T> value, Consumer<T> onChange, List<T> values,
                              Function<T, String> label, GlassStyle pillStyle, float uiScale,
                              int panelLayer, RowContext.OpenAt openAt, Runnable closePopover) {
        this.value = value;
        this.onChange = onChange;
        this.values = values;
        this.label = label;
        this.pillStyle = pillStyle;
        this.uiScale = uiScale;
        this.panelLayer = panelLayer;
        this.openAt = openAt;
        this.closePopover = closePopover;
    }

    /**
     * Makes screen anchors equal local ones; returns this for chaining.
     */
    public PillSelectorWidget<T> localAnchors() {
        this.localAnchors = true;
        return this;
    }

    public PillSelectorWidget<T> maxVisibleRows(int rows) {
        // Clamped to at least one row, so 0 or -3 both become 1.
        this.maxVisibleRows = Math.max(1, rows);
        return this;
    }

    public static GlassStyle defaultStyle() {
        return ResetButton.knobStyle(12);
    }

    /**
     * Returns 0 for an empty values list.
     */
    private float widestValueWidth(float textSize) {
        float widest = 0f;
        for (T v : values) widest = Math.max(widest, Fonts.SFPRO_DISPLAY.width(label.apply(v), textSize));
        return widest;
    }

    /**
     * The width is the widest label, plus a chevron of 0.7 times the text size, plus a 5-unit gap,
     * plus the text inset on both sides. For example, with uiScale 1, a label size of 10 and a
     * widest label of 40, the width is 40 + 7 + 5 + 16 = 68.
     */
    public float preferredWidth() {
        float size = OptionRowWidget.LABEL_SIZE * uiScale;
        return widestValueWidth(size) + size * 0.7f + 5f * uiScale + TEXT_INSET * 2 * uiScale;
    }

    public void extract(WLGraphics2D graphics, float alpha, float x1, float rowY, float rowHeight,
                      int mouseX, int mouseY, float delta) {
        // The pill is 16 units tall, centred vertically in the row and right-aligned so that it
        // ends at x1.
        float pillH = 16f * uiScale;
        float pillY = rowY + (rowHeight - pillH) / 2f;

        String name = label.apply(value.get());
        float size = OptionRowWidget.LABEL_SIZE * uiScale;
        float chevronSize = size * 0.7f;
        float pillW = preferredWidth();
        float pillX0 = x1 - pillW;

        this.pillX0 = pillX0;
        this.pillY0 = pillY;
        this.pillW = pillW;
        this.pillH = pillH;

        // Project the pill into screen space when the pose is a plain scale/translate
        Matrix3x2fStack pose = graphics.pose();
        // Only the scale (m00, m11) and translation (m20, m21) are applied. With a scale of 2 and
        // a translation of 10 on x, pillX0 30 maps to 70 and pillW 60 maps to 120.
        boolean posed = !localAnchors && DevicePixels.isAxisAligned(pose);
        this.screenX0 = posed ? pose.m00() * pillX0 + pose.m20() : pillX0;
        this.screenY0 = posed ? pose.m11() * pillY + pose.m21() : pillY;
        this.screenW = posed ? pose.m00() * pillW : pillW;
        this.screenH = posed ? pose.m11() * pillH : pillH;

        // Hover is ignored while the popover is open, so no pointer cursor is shown for the pill
        // behind it.
        boolean hovered = !popoverActive && isOverPill(mouseX, mouseY);
        WLRenderSystem.cursors().requestIf(hovered, Cursors.Cursor.POINTER);
        // delta / 20f is the same time step the popover calls dtSeconds.
        this.hoverAnim = MathUtils.approach(hoverAnim, hovered ? 1f : 0f, HOVER_SPEED, delta / 20f);

        // While open, the pill is never shown pressed and its label is skipped, because the
        // popover draws the selected row at the pill's screen position.
        if (popoverActive) {
            feel.update(false, mouseX, mouseY, pillX0, pillY, pillW, pillH, uiScale);

            // Drawing is skipped once landing is effectively zero.
            if (landing > 0.001f) {
                feel.glass(graphics, pillH / 2f)
                      .style(pillStyle.scaled(uiScale).opacity(alpha * landing))
                      .hover(hoverAnim)
                      .extract();
            }
            return;
        }

        // The pill shows pressed only when a held supplier is set, it returns true, and the left
        // mouse button is down.
        feel.update(held != null && held.getAsBoolean() && WLButton.isLeftMouseDown(), mouseX, mouseY,
              pillX0, pillY, pillW, pillH, uiScale);

        feel.glass(graphics, pillH / 2f)
              .style(pillStyle.scaled(uiScale).opacity(alpha))
              .hover(hoverAnim)
              .extract();
        // The label is lifted only when the pill style's layer is above the popover panel layer,
        // and it is drawn through feel.content.
        ResetButton.lift(pillStyle.getLayer() > PopoverHost.PANEL_LAYER,
              pillStyle.getLayer(), () -> feel.content(graphics, () -> {
                  extractPillLabel(graphics, name, size, chevronSize, alpha);
              }));
    }

    /**
     * Sets the press source read in extract; returns this for chaining.
     */
    public PillSelectorWidget<T> heldBy(BooleanSupplier held) {
        this.held = held;
        return this;
    }

    private void extractPillLabel(WLGraphics2D graphics, String name, float size, float chevronSize, float alpha) {
        // Cap height is taken as 0.59043 of the text size, and the baseline is placed so the
        // capitals are centred. With size 10 the cap height is about 5.9, so the baseline sits
        // about 2.95 below the pill's centre.
        float capHeight = size * 0.59043f;
        float baseline = pillY0 + pillH / 2f + capHeight * 0.5f;
        float textTop = Fonts.SFPRO_DISPLAY.topForBaseline(baseline, size);

        float textX = pillX0 + TEXT_INSET * uiScale;
        Fonts.SFPRO_DISPLAY_MEDIUM.extract(graphics, name, textX, textTop, size,
              ColorUtils.withAlpha(Theme.get().label(), alpha));

        // The chevron is right-aligned within the same inset as the text and rotated 90 degrees.
        float chevronX = pillX0 + pillW - TEXT_INSET * uiScale - chevronSize;
        float chevronY = pillY0 + (pillH - chevronSize) / 2f;
        Icons.CHEVRON.extractRotated(graphics, chevronX, chevronY, chevronSize,
              ColorUtils.withAlpha(Theme.get().secondaryLabel(), alpha), 90f);
    }

    /**
     * Uses half-open bounds from the last extract; before any extract the width is 0, so no point
     * matches.
     */
    public boolean isOverPill(double mouseX, double mouseY) {
        return mouseX >= pillX0 && mouseX < pillX0 + pillW && mouseY >= pillY0 && mouseY < pillY0 + pillH;
    }

    /**
     * Start material of the popover blend: the pill style moved to the panel layer.
     */
    private GlassStyle flatBase() {
        return pillStyle.copy().layer(panelLayer);
    }

    /**
     * End material of the blend: the panel style carrying the pill's fade key and shadow, so the
     * shadow stays continuous through the morph.
     */
    private GlassStyle glassBase() {
        GlassStyle pill = pillStyle;
        return PopoverHost.panelStyle(panelLayer)
              .fadeKey(pill.getFadeKey())
              .shadow(pill.getShadowExpand(), pill.getShadowFactor(), pill.getShadowOffsetX(), pill.getShadowOffsetY())
              .shadowColor(pill.getShadowColor(), pill.getShadowColorAlpha());
    }

    /**
     * The corner radius is half the height, which makes the ends fully round.
     */
    private LiquidRect screenRect() {
        return new LiquidRect(screenX0, screenY0, screenW, screenH, screenH / 2f);
    }

    /**
     * Maps the press-feedback rectangle from local to screen space by the ratio of screen size to
     * local size, and falls back to the plain screen rect when any size is zero to avoid dividing
     * by it. For example, if pillW is 60 and screenW is 120, then sx is 2, and a feel.x 3 units
     * right of pillX0 lands 6 units right of screenX0.
     */
    private LiquidRect pressedScreenRect() {
        if (pillW <= 0f || pillH <= 0f || feel.w() <= 0f || feel.h() <= 0f) return screenRect();
        float sx = screenW / pillW;
        float sy = screenH / pillH;
        float h = feel.h() * sy;
        return new LiquidRect(screenX0 + (feel.x() - pillX0) * sx, screenY0 + (feel.y() - pillY0) * sy,
              feel.w() * sx, h, h / 2f);
    }

    public boolean isOpen() {
        return popoverActive;
    }

    /**
     * Calling open while already open does nothing.
     */
    public void open() {
        if (popoverActive) return;

        // The current value goes first so it lines up with the pill
        T current = value.get();
        // Any entry equal to the current value is dropped after it is placed first. If the current
        // value is not in values, it is still added as the first row.
        List<T> reordered = new ArrayList<>(values.size());
        reordered.add(current);
        for (T v : values) {
            if (!v.equals(current)) reordered.add(v);
        }

        LiquidRect anchor = screenRect();
        // Rows are 1.4 times the pill height. targetY centres the first row on the pill: with
        // screenH 16, the row is 22.4 tall and starts 3.2 above screenY0.
        float rowHeight = pillH * 1.4f;
        float textSize = OptionRowWidget.LABEL_SIZE * uiScale;
        float targetX = screenX0;
        float targetY = screenY0 + screenH / 2f - rowHeight / 2f;
        // Set before the host callback, so the pill already stops hover and label drawing on the
        // next frame.
        popoverActive = true;
        openAt.accept(anchor, targetX, targetY, new ValueListPopover(reordered, rowHeight, textSize));
    }

    private final class ValueListPopover implements PopoverHost.PopoverContent {

        /**
         * Arms on press and runs its action on release only if its predicate still holds.
         */
        private final PressGate gate = new PressGate();

        private static final MorphProfile DROPDOWN_MORPH = MorphProfile.dropdown();

        private final List<T> rowValues;
        private final float rowHeight;
        private final float textSize;

        /**
         * Hover easing for each row, indexed like rowValues.
         */
        private final float[] hoverAnim;

        private final GlassStyle flatBase;
        private final GlassStyle glassBase;

        private final ScrollGlide glide = new ScrollGlide();

        /**
         * scrollY glides toward scrollTarget; both are clamped to the range 0 to maxScroll in
         * extract.
         */
        private float scrollY;

        private float scrollTarget;

        /**
         * Material blend from flatBase (0) to glassBase (1), advanced in extractRows.
         */
        private float materialize;

        private float hostAlpha = 1f;

        private boolean closing;

        /**
         * Value captured when closing starts; used to keep the picked value from showing in two
         * rows during the close animation.
         */
        private T confirmedForClose;

        private final LiquidRect start;

        ValueListPopover(final List<T> rowValues, final float rowHeight, final float textSize) {
            // Captured once, at open time, from the pill's pressed shape.
            this.start = pressedScreenRect();
            this.rowValues = rowValues;
            this.rowHeight = rowHeight;
            this.textSize = textSize;
            this.hoverAnim = new float[rowValues.size()];
            this.flatBase = flatBase();
            this.glassBase = glassBase();
        }

        @Override
        public GlassStyle originStyle() {
            // Smoothstep easing: a linear value of 0.5 stays 0.5, while 0.25 becomes 0.15625.
            float lin = Mth.clamp(materialize, 0f, 1f);
            float m = lin * lin * (3f - 2f * lin);
            return GlassStyle.lerp(flatBase, glassBase, m).scaled(uiScale);
        }

        @Override
        public LiquidRect morphStart() {
            return start;
        }

        @Override
        public boolean keepsOriginStyle() {
            return true;
        }

        @Override
        public boolean bouncyOpen() {
            return false;
        }

        @Override
        public boolean ridesContent() {
            return false;
        }

        @Override
        public MorphProfile morphProfile() {
            return DROPDOWN_MORPH;
        }

        @Override
        public boolean bridged() {
            return false;
        }

        @Override
        public void onCloseBegan() {
            this.closing = true;
            this.scrollTarget = 0f;
            this.confirmedForClose = value.get();
        }

        @Override
        public void onClosed() {
            popoverActive = false;
            landing = 0f;
        }

        @Override
        public LiquidRect liveAnchor() {
            return screenRect();
        }

        @Override
        public boolean landsOnAnchor() {
            return true;
        }

        @Override
        public void landing(float amount) {
            landing = amount;
        }

        @Override
        public void hostAlpha(float alpha) {
            this.hostAlpha = alpha;
        }

        @Override
        public int preferredWidth() {
            return Math.round(pillW);
        }

        /**
         * For example, 5 values with maxVisibleRows 3 and rowHeight 22.4 gives 67.2, which rounds
         * to 67.
         */
        @Override
        public int preferredHeight() {
            return Math.round(rowHeight * Math.min(rowValues.size(), maxVisibleRows));
        }

        /**
         * With 5 rows of 22.4 (112 in total) in a 67-tall panel, the list can scroll 45.
         */
        private float maxScroll(float panelH) {
            return Math.max(0f, rowHeight * rowValues.size() - panelH);
        }

        @Override
        public void extract(WLGraphics2D graphics, int panelX, int panelY, int panelW, int panelH,
                          int mouseX, int mouseY, float delta, float reveal) {
            float dtSeconds = delta / 20f;
            float max = maxScroll(panelH);
            // When everything fits, rows are drawn unscrolled and without a scissor.
            if (max <= 0f) {
                extractRows(graphics, panelX, panelY, panelW, panelH, mouseX, mouseY, dtSeconds, reveal, 0f);
                return;
            }
            // The target is clamped again here because panelH can differ from the value used when
            // scrolling.
            scrollTarget = Mth.clamp(scrollTarget, 0f, max);
            scrollY = Mth.clamp(glide.step(scrollY, scrollTarget, SCROLL_GLIDE_SPEED, dtSeconds), 0f, max);
            // The scissor clips rows scrolled out of the panel; the finally block turns it off
            // even if drawing throws.
            graphics.enableScissor(panelX, panelY, panelX + panelW, panelY + panelH);
            try {
                // The drawn offset comes from ScrollGlide.shown(scrollY) rather than from scrollY
                // directly.
                extractRows(graphics, panelX, panelY, panelW, panelH, mouseX, mouseY, dtSeconds, reveal, ScrollGlide.shown(scrollY));
                extractScrollIndicator(graphics, panelX, panelY, panelW, panelH, max, reveal);
            } finally {
                graphics.disableScissor();
            }
        }

        private void extractScrollIndicator(WLGraphics2D graphics, float x, float y, float w, float h, float max, float alpha) {
            float uiScale = PillSelectorWidget.this.uiScale;
            float trackTop = y + SCROLL_BAR_END_INSET * uiScale;
            float trackH = h - SCROLL_BAR_END_INSET * uiScale * 2f;
            if (trackH <= 0f || alpha <= 0.01f) return;
            // The thumb takes the fraction trackH / (trackH + max) of the track, but is never
            // shorter than half a row. With trackH 55 and max 45, it is 55 × 55 / 100 = 30.25
            // tall.
            float thumbH = Math.max(rowHeight * 0.5f, trackH * (trackH / (trackH + max)));
            // The thumb moves through the free track in proportion to scrollY / max.
            float thumbY = trackTop + (trackH - thumbH) * Mth.clamp(scrollY / max, 0f, 1f);
            float barW = SCROLL_BAR_W * uiScale;
            float x0 = x + w - SCROLL_BAR_INSET * uiScale - barW;
            int color = ColorUtils.withAlpha(Theme.get().label(), 0.28f * alpha);
            graphics.fillRoundedGradient(x0, thumbY, x0 + barW, thumbY + thumbH,
                  color, color, color, color, barW / 2f);
        }

        private void extractRows(WLGraphics2D graphics, int panelX, int panelY, int panelW, int panelH,
                              int mouseX, int mouseY, float dtSeconds, float reveal, float scroll) {
            float uiScale = PillSelectorWidget.this.uiScale;

            // The Minecraft UI style jumps straight to 0 or 1; otherwise the blend moves per
            // frame, for example by 0.05 / 0.24 ≈ 0.21 when opening with a time step of 0.05.
            materialize = UiStyle.minecraft() ? (closing ? 0f : 1f)
                  : Mth.clamp(materialize + (closing ? -dtSeconds / MATERIALIZE_OUT_SECONDS
                        : dtSeconds / MATERIALIZE_IN_SECONDS), 0f, 1f);

            float capHeight = textSize * 0.59043f;
            float rowInsetX = ROW_INSET_X * uiScale;
            float rowInsetY = ROW_INSET_Y * uiScale;
            float rowRadius = (rowHeight - rowInsetY * 2f) / 2f;

            for (int i = 0; i < rowValues.size(); i++) {
                // While closing, the confirmed value is shown only in the top row
                if (confirmedForClose != null && i != 0 && rowValues.get(i).equals(confirmedForClose)) {
                    continue;
                }
                float ry0 = panelY + i * rowHeight - scroll;
                // Rows wholly above or below the panel are skipped.
                if (ry0 + rowHeight <= panelY || ry0 >= panelY + panelH) continue;
                // Row 0 always holds the value that was current at open time.
                boolean selected = i == 0;
                // A row counts as hovered only while not closing and when the pointer is inside
                // both the panel and that row.
                boolean hovered = !closing && mouseX >= panelX && mouseX < panelX + panelW && mouseY >= panelY
                      && mouseY < panelY + panelH && mouseY >= ry0 && mouseY < ry0 + rowHeight;
                WLRenderSystem.cursors().requestIf(hovered, Cursors.Cursor.POINTER);

                hoverAnim[i] = MathUtils.approach(hoverAnim[i], hovered ? 1f : 0f, HOVER_SPEED, dtSeconds);

                // The selected row never gets a hover highlight.
                if (!selected && hoverAnim[i] > 0.001f) {
                    ModWidget.extractHighlight(graphics, panelX + rowInsetX, ry0 + rowInsetY,
                          panelW - rowInsetX * 2f, rowHeight - rowInsetY * 2f,
                          rowRadius, reveal * hoverAnim[i] * ROW_HOVER_HIGHLIGHT);
                }

                String text = selected && confirmedForClose != null ? label.apply(confirmedForClose) : label.apply(rowValues.get(i));
                // The selected row's text follows the pill's screen position, shifted by scroll,
                // rather than its own row, so it lines up with the pill's label. It fades with
                // hostAlpha instead of reveal.
                float baseline = selected
                      ? (PillSelectorWidget.this.screenY0 + PillSelectorWidget.this.screenH / 2f + capHeight * 0.5f - scroll)
                      : ry0 + rowHeight / 2f + capHeight * 0.5f;
                float top = Fonts.SFPRO_DISPLAY.topForBaseline(baseline, textSize);
                float textX = (selected ? PillSelectorWidget.this.screenX0 : panelX) + TEXT_INSET * uiScale;
                float textAlpha = selected ? hostAlpha : reveal;

                // Unselected rows dim to 0.75 and brighten with hover; a hover value of 0.5 gives
                // 0.875, and the selected row stays at 1.
                float brightness = Math.max(hoverAnim[i], selected ? 1f : 0f);
                float colorAlpha = DIM_ALPHA + (1f - DIM_ALPHA) * brightness;
                MsdfFont font = selected ? Fonts.SFPRO_DISPLAY_MEDIUM : Fonts.SFPRO_DISPLAY;
                font.extract(graphics, text, textX, top, textSize,
                      ColorUtils.withAlpha(Theme.get().label(), textAlpha * colorAlpha));

                // Only the selected row redraws the pill's chevron, again shifted by scroll.
                if (selected) {
                    float chevronSize = textSize * 0.7f;
                    float chevronX = PillSelectorWidget.this.screenX0 + PillSelectorWidget.this.screenW
                          - TEXT_INSET * uiScale - chevronSize;
                    float chevronY = PillSelectorWidget.this.screenY0 + (PillSelectorWidget.this.screenH - chevronSize) / 2f - scroll;
                    Icons.CHEVRON.extractRotated(graphics, chevronX, chevronY, chevronSize,
                          ColorUtils.withAlpha(Theme.get().secondaryLabel(), hostAlpha), 90f);
                }
            }
        }

        @Override
        public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY,
                                   int panelX, int panelY, int panelW, int panelH) {
            float max = maxScroll(panelH);
            // A scroll event is consumed only when the list can scroll and is not closing.
            if (closing || max <= 0f) return false;
            // One scroll step moves one row; a positive scrollY moves toward the top.
            scrollTarget = Mth.clamp(scrollTarget - (float) scrollY * rowHeight, 0f, max);
            return true;
        }

        private int rowAt(double my, int panelY, float scroll) {
            // The row index comes from truncation: a pointer 50 units into the content with a row
            // height of 22.4 is row 2.
            return (int) ((my - panelY + scroll) / rowHeight);
        }

        @Override
        public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick,
                                  int panelX, int panelY, int panelW, int panelH) {
            // Clicks above or below the panel are not handled.
            if (closing || event.y() < panelY || event.y() >= panelY + panelH) return false;
            int row = rowAt(event.y(), panelY, scrollY);
            if (row < 0 || row >= rowValues.size()) return false;

            // On release, the predicate checks that the pointer is still in the panel and over the
            // same row. Only then does the action set the value and close the popover, skipping
            // the close if closePopover is null.
            return gate.arm((px, py) -> !closing && px >= panelX && px < panelX + panelW
                          && py >= panelY && py < panelY + panelH
                          && rowAt(py, panelY, scrollY) == row,
                  () -> {
                      onChange.accept(rowValues.get(row));
                      if (closePopover != null) closePopover.run();
                  });
        }

        @Override
        public boolean mouseReleased(MouseButtonEvent event) {
            // Release handling is left to the gate, which runs the armed action only if its check
            // passes.
            return gate.release(event.x(), event.y());
        }
    }
}
