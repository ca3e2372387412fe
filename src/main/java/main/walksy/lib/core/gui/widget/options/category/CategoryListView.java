package main.walksy.lib.core.gui.widget.options.category;

import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

import main.walksy.lib.api.config.option.Category;
import main.walksy.lib.core.gui.style.Theme;
import main.walksy.lib.core.gui.widget.PressGate;
import main.walksy.lib.core.gui.widget.options.OptionRowWidget;
import main.walksy.lib.core.render.Cursors;
import main.walksy.lib.core.render.WLGraphics2D;
import main.walksy.lib.core.render.WLRenderSystem;
import main.walksy.lib.core.render.font.Fonts;
import main.walksy.lib.core.render.font.msdf.MsdfFont;
import main.walksy.lib.core.utils.ColorUtils;
import main.walksy.lib.core.utils.MathUtils;

/**
 * Paints a vertical list of {@link Category} rows and selects a category on a
 * press and release over the same row.
 *
 * <p>The selected category sits on a rounded fill; hover lights the others via
 * {@link MathUtils#approach}. Names wider than the row scroll as a marquee.
 * When not scrollable and the rows do not fit, the last visible slot shows an
 * "N more" notice instead.
 */
final class CategoryListView {

    /** Clicks must begin and end on the same row. */
    private final PressGate gate = new PressGate();

    /** Vertical advance per category row, in unscaled UI pixels. */
    static final float ROW_HEIGHT = 22f;
    /** Horizontal text inset from the row's left edge. */
    static final float TEXT_INSET = 10f;
    /** List inset from the top and bottom edges. */
    static final float PADDING_Y = 5f;
    /** Hover fade approach speed. */
    private static final float HOVER_SPEED = 16f;
    /** Label whose width caps the list's text width. */
    private static final String WIDTH_REFERENCE = "Colors & Assets";
    /** Seconds between marquee steps. */
    private static final float MARQUEE_STEP = 0.22f;
    /** Steps to dwell at each overflowing-label end. */
    private static final int MARQUEE_DWELL = 5;
    private static final float SCROLL_BAR_W = 1.5f;
    private static final float SCROLL_BAR_INSET = 1.5f;
    /** Top/bottom padding for the thumb's scroll travel. */
    private static final float SCROLL_BAR_END_INSET = 12f;
    private static final float DIM_ALPHA = 0.72f;
    private static final float ROW_INSET = 4f;
    private static final float ROW_CORNER_RATIO = 0.28f;

    private final List<Category> categories;
    /** Supplies the highlighted category; may be null. */
    private final Supplier<Category> selectedSupplier;
    /** Receives the clicked category. */
    private final Consumer<Category> onSelect;
    private final float uiScale;
    /**
     * One hover fade per category, indexed like categories and sized once here, so the list must
     * not grow after construction.
     */
    private final float[] hoverAnim;
    /** Popover-hosted instance, which scrolls via {@code scrollY}. */
    private final boolean scrollable;
    /** Seconds accumulated for the marquee animation. */
    private float marqueeClock;

    CategoryListView(List<Category> categories, Supplier<Category> selectedSupplier,
                     Consumer<Category> onSelect, float uiScale) {
        this(categories, selectedSupplier, onSelect, uiScale, false);
    }

    CategoryListView(List<Category> categories, Supplier<Category> selectedSupplier,
                     Consumer<Category> onSelect, float uiScale, boolean scrollable) {
        this.categories = categories;
        this.selectedSupplier = selectedSupplier;
        this.onSelect = onSelect;
        this.uiScale = uiScale;
        this.scrollable = scrollable;
        this.hoverAnim = new float[categories.size()];
    }

    /** One row's height, scaled. */
    float rowHeight() { return ROW_HEIGHT * uiScale; }

    /** The category-name text size, {@link OptionRowWidget#LABEL_SIZE} scaled by the UI scale. */
    float textSize() { return OptionRowWidget.LABEL_SIZE * uiScale; }

    /**
     * Width that fits the widest category, capped at
     * {@link #WIDTH_REFERENCE}'s width, plus symmetric text insets.
     */
    float preferredWidth() {
        float widest = 0f;
        for (Category category : this.categories) {
            widest = Math.max(widest, Fonts.SFPRO_DISPLAY.width(category.name(), this.textSize()));
        }
        float natural = Math.min(widest, Fonts.SFPRO_DISPLAY.width(WIDTH_REFERENCE, this.textSize()));
        return natural + TEXT_INSET * this.uiScale * 2f;
    }

    /** Whole-list height: rows plus top/bottom padding. */
    float preferredHeight() { return this.rowHeight() * this.categories.size() + PADDING_Y * this.uiScale * 2f; }

    /** Travel for an available card height. */
    float maxScroll(float shapeH) { return Math.max(0f, this.preferredHeight() - shapeH); }

    void extract(WLGraphics2D graphics, float x, float y, float w, int mouseX, int mouseY, float dtSeconds, float alpha) {
        this.extract(graphics, x, y, w, this.preferredHeight(), mouseX, mouseY, dtSeconds, alpha, 0f);
    }

    void extract(WLGraphics2D graphics, float x, float y, float w, float shapeH,
                 int mouseX, int mouseY, float dtSeconds, float alpha) {
        this.extract(graphics, x, y, w, shapeH, mouseX, mouseY, dtSeconds, alpha, 0f);
    }

    void extract(WLGraphics2D graphics, float x, float y, float w, float shapeH,
                 int mouseX, int mouseY, float dtSeconds, float alpha, float scroll) {
        // Zero, negative, NaN or infinite frame times are dropped, so the marquee clock never runs
        // backwards or turns NaN.
        if (dtSeconds > 0f && Float.isFinite(dtSeconds)) {
            this.marqueeClock += dtSeconds;
        }
        float contentBottom = y + shapeH - PADDING_Y * this.uiScale;
        float rowHeight = this.rowHeight();
        float textSize = this.textSize();
        // The baseline is later placed half of this below the row centre, so the label's cap
        // height is centred in the row.
        float capHeight = textSize * 0.59043f;
        Category selected = this.selectedSupplier == null ? null : this.selectedSupplier.get();
        float rowTop = y + PADDING_Y * this.uiScale;
        float insetX = ROW_INSET * this.uiScale;
        // Reserves a row for the "N more" notice. The scrollable popover never shows it,
        // because the wheel reveals the later rows instead.
        int fittingRows = (int) Math.floor((shapeH - PADDING_Y * this.uiScale * 2f) / rowHeight);
        // Example at uiScale 1 with shapeH 100: (100 - 10) / 22 = 4.09, so 4 rows fit. With 6
        // categories, 3 rows draw and the fourth slot reads "3 more".
        boolean oversized = !this.scrollable && fittingRows < this.categories.size();
        int drawRows = oversized
                ? Math.max(0, fittingRows - 1)
                : this.scrollable ? this.categories.size() : Math.min(fittingRows, this.categories.size());
        // The scroll offset moves every row up, so scroll 0 keeps the list at its unscrolled
        // layout.
        rowTop -= scroll;
        float drawBottom = contentBottom;
        // The scrollable list has no bottom cut-off. Off-card rows are skipped one by one below
        // instead.
        if (this.scrollable) drawBottom = Float.MAX_VALUE;
        for (int i = 0; i < drawRows; i++) {
            Category category = this.categories.get(i);
            float rowY = rowTop + i * rowHeight;
            if (rowY + rowHeight > drawBottom) {
                break;
            }
            // Rows wholly above or below the card are skipped, and their hover fades keep their
            // last value until they come back into view.
            if (this.scrollable && (rowY + rowHeight < y || rowY > y + shapeH)) continue;
            // Half-open bounds, so a pointer on the line between two rows hovers only the lower
            // one.
            boolean hovered = mouseX >= x && mouseX < x + w && mouseY >= rowY && mouseY < rowY + rowHeight;
            WLRenderSystem.cursors().requestIf(hovered, Cursors.Cursor.POINTER);
            this.hoverAnim[i] = MathUtils.approach(this.hoverAnim[i], hovered ? 1f : 0f, HOVER_SPEED, dtSeconds);
            boolean isSelected = category.equals(selected);
            // The selected row always gets its full fill. Other rows fade in with hover.
            float selectedFade = isSelected ? 1f : this.hoverAnim[i];
            // Skips the fill draw once the hover fade has all but reached zero.
            if (selectedFade > 0.001f) {
                int base = isSelected ? Theme.get().selectedRowArgb() : Theme.get().hoverFillArgb();
                int rowFill = ColorUtils.withAlpha(base, alpha * selectedFade);
                graphics.fillRoundedGradient(
                        x + insetX,
                        rowY,
                        x + w - insetX,
                        rowY + rowHeight,
                        rowFill, rowFill, rowFill, rowFill,
                        rowHeight * ROW_CORNER_RATIO);
            }
            float baseline = rowY + rowHeight / 2f + capHeight * 0.5f;
            float labelEmphasis = Math.max(this.hoverAnim[i], isSelected ? 1f : 0f);
            // Labels rest at DIM_ALPHA and rise to full alpha when hovered or selected.
            float labelAlpha = DIM_ALPHA + (1f - DIM_ALPHA) * labelEmphasis;
            MsdfFont rowFont = isSelected ? Fonts.SFPRO_DISPLAY_MEDIUM : Fonts.SFPRO_DISPLAY;
            // The marquee width leaves out both text insets, so the scrolled label stays inside
            // the row.
            String label = this.marquee(category.name(), w - 2f * TEXT_INSET * this.uiScale, rowFont, textSize);
            rowFont.extract(
                    graphics,
                    label,
                    x + TEXT_INSET * this.uiScale,
                    rowFont.topForBaseline(baseline, textSize),
                    textSize,
                    ColorUtils.withAlpha(Theme.get().label(), alpha * labelAlpha));
        }
        if (oversized) {
            // The slot taken by the notice counts as hidden, so the count is the number of
            // categories not drawn.
            int hidden = this.categories.size() - drawRows;
            float noticeY = rowTop + drawRows * rowHeight;
            float noticeSize = this.textSize() * 0.9f;
            String notice = hidden + " more";
            // Same centring as the row labels, at 90% of their text size.
            float baseline = noticeY + rowHeight / 2f + noticeSize * 0.59043f * 0.5f;
            Fonts.SFPRO_DISPLAY.extract(
                    graphics,
                    notice,
                    x + TEXT_INSET * this.uiScale,
                    Fonts.SFPRO_DISPLAY.topForBaseline(baseline, noticeSize),
                    noticeSize,
                    ColorUtils.withAlpha(Theme.get().tertiaryLabel(), alpha));
        }
    }

    /** Returns the window of {@code text} that fits {@code maxWidth}, sliding back and forth over time. */
    private String marquee(String text, float maxWidth, MsdfFont font, float textSize) {
        // Null, empty and already-fitting text is returned unchanged.
        if (text == null || text.isEmpty() || font.width(text, textSize) <= maxWidth) return text;
        int visible = 0;
        // Finds the longest prefix that fits. That prefix length becomes the fixed window length
        // for every window position.
        for (int i = 1; i <= text.length(); i++) {
            if (font.width(text.substring(0, i), textSize) > maxWidth) break;
            visible = i;
        }
        // Even one character is too wide here, so the first character is shown alone.
        if (visible <= 0) return text.substring(0, 1);
        // Number of window positions. Example: 20 characters with 15 visible gives 6 starts,
        // travel 5, and a cycle of 5+5+5+5 = 20 steps, or 4.4 s at 0.22 s per step.
        int starts = text.length() - visible + 1;
        if (starts <= 1) return text;
        int travel = starts - 1;
        int cycle = travel + MARQUEE_DWELL + travel + MARQUEE_DWELL;
        // Dwell at the start, slide forward, dwell at the end, then slide back.
        int phase = (int) (this.marqueeClock / MARQUEE_STEP) % cycle;
        int start;
        if (phase < MARQUEE_DWELL) start = 0;
        else if (phase < MARQUEE_DWELL + travel) start = phase - MARQUEE_DWELL;
        else if (phase < MARQUEE_DWELL + travel + MARQUEE_DWELL) start = travel;
        else start = travel - (phase - (MARQUEE_DWELL + travel + MARQUEE_DWELL));
        // Keeps the window inside the text, so the substring below never goes past the end.
        start = Math.max(0, Math.min(travel, start));
        return text.substring(start, start + visible);
    }

    void extractScrollIndicator(WLGraphics2D graphics, float x, float y, float w, float shapeH,
                                float scroll, float alpha) {
        float max = this.maxScroll(shapeH);
        // Nothing is drawn when the list fits or the view is almost invisible.
        if (max <= 0f || alpha <= 0.01f) return;
        float trackTop = y + SCROLL_BAR_END_INSET * this.uiScale;
        float trackH = shapeH - SCROLL_BAR_END_INSET * this.uiScale * 2f;
        if (trackH <= 0f) return;
        // Thumb length follows the visible share of the content, but is never shorter than half a
        // row. Example: trackH 76 and max 60 give 76 * 76 / 136 ≈ 42.5.
        float thumbH = Math.max(this.rowHeight() * 0.5f, trackH * (trackH / (trackH + max)));
        // Clamped so an overscrolled value keeps the thumb inside the track.
        float progress = Math.max(0f, Math.min(1f, scroll / max));
        float thumbY = trackTop + (trackH - thumbH) * progress;
        float barW = SCROLL_BAR_W * this.uiScale;
        float barX = x + w - SCROLL_BAR_INSET * this.uiScale - barW;
        int color = ColorUtils.withAlpha(Theme.get().label(), 0.28f * alpha);
        graphics.fillRoundedGradient(barX, thumbY, barX + barW, thumbY + thumbH,
                color, color, color, color, barW / 2f);
    }

    /** Selects a visible row on a same-row press and release. */
    boolean click(double mouseY, float y) {
        return this.click(mouseY, y, this.preferredHeight());
    }

    boolean click(double mouseY, float y, float shapeH) {
        return this.click(mouseY, y, shapeH, 0f);
    }

    boolean click(double mouseY, float y, float shapeH, float scroll) {
        // These bounds accept any position, and nothing runs after the selection.
        return this.click(mouseY, y, shapeH, scroll, (mouseX, currentMouseY) -> true, null);
    }

    boolean click(double mouseY, float y, float shapeH, float scroll,
                  PressGate.Target bounds, Runnable onCommitted) {
        // A press that lands on no valid row is not consumed.
        int row = this.rowAt(mouseY, y, shapeH, scroll);
        if (row < 0) return false;
        // The selection commits on release only if the pointer is inside bounds and rowAt, using
        // the same y, shapeH and scroll as the press, gives the same row.
        return this.gate.arm((mouseX, currentMouseY) ->
                        bounds.contains(mouseX, currentMouseY) && this.rowAt(currentMouseY, y, shapeH, scroll) == row,
                () -> {
                    // The index is checked again when the selection commits.
                    if (this.onSelect != null && row < this.categories.size()) {
                        this.onSelect.accept(this.categories.get(row));
                    }
                    if (onCommitted != null) onCommitted.run();
                });
    }

    boolean release(double mouseX, double mouseY) {
        return this.gate.release(mouseX, mouseY);
    }

    private int rowAt(double mouseY, float y, float shapeH, float scroll) {
        // Example at uiScale 1 with y 0 and scroll 0: mouseY 50 gives floor((50 - 5) / 22) = row
        // 2.
        int index = (int) Math.floor((mouseY + scroll - (y + PADDING_Y * this.uiScale)) / this.rowHeight());
        int fitting = (int) Math.floor((shapeH - PADDING_Y * this.uiScale * 2f) / this.rowHeight());
        // Mirrors drawRows in extract. The two must stay in step, or the "N more" slot or an
        // undrawn row could be clicked.
        int visible = this.scrollable ? this.categories.size()
                : (fitting < this.categories.size() ? Math.max(0, fitting - 1) : this.categories.size());
        if (index < 0 || index >= visible) return -1;
        // In the scrollable list, a press outside the card misses, even when the scrolled index
        // would be valid.
        if (this.scrollable && (mouseY < y || mouseY >= y + shapeH)) return -1;
        return index;
    }
}
