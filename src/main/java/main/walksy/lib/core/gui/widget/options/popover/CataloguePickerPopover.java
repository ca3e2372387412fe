package main.walksy.lib.core.gui.widget.options.popover;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.function.Supplier;

import main.walksy.lib.api.config.value.ListIcon;
import main.walksy.lib.core.gui.animation.Materialize;
import main.walksy.lib.core.gui.modal.PopoverHost;
import main.walksy.lib.core.gui.style.PopoverStyle;
import main.walksy.lib.core.gui.style.Type;
import main.walksy.lib.core.gui.widget.PressGate;
import main.walksy.lib.core.gui.widget.ScrollGlide;
import main.walksy.lib.core.gui.widget.SearchBar;
import main.walksy.lib.core.gui.widget.options.OptionRowWidget;
import main.walksy.lib.core.render.Cursors;
import main.walksy.lib.core.render.TextQueueMark;
import main.walksy.lib.core.render.WLGraphics2D;
import main.walksy.lib.core.render.WLRenderSystem;
import main.walksy.lib.core.render.font.Fonts;
import main.walksy.lib.core.render.glass.api.GlassStyle;
import main.walksy.lib.core.render.texture.Icons;
import main.walksy.lib.core.render.texture.ItemModels;
import main.walksy.lib.core.render.texture.ListIcons;
import main.walksy.lib.core.utils.ColorUtils;
import main.walksy.lib.core.utils.MathUtils;

import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.util.Mth;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix3x2fStack;

public final class CataloguePickerPopover implements PopoverHost.PopoverContent {

    private final PressGate gate = new PressGate();

    private static final float PAD = 14f;
    private static final float SEARCH_H = 18f;
    private static final float ROW_H = 20f;
    /** Default footprint in base px, scaled by uiScale. */
    public static final float DEFAULT_WIDTH = 220f;
    public static final float DEFAULT_HEIGHT = 260f;
    private static final float SCROLL_STEP = 34f;
    private static final float ROW_HOVER_SPEED = 18f;
    /** Rate at which the drawn scroll glides toward the target; higher = snappier settle. */
    private static final float SCROLL_GLIDE_SPEED = 18f;

    private static final float SCROLLBAR_W = 4f;
    private static final float SCROLLBAR_GRAB = 4f;
    private static final float SCROLLBAR_GAP = 5f;

    /** Enter stages: 0 = title, 1 = search. */
    private static final int SECTIONS = 2;

    /** Exponent of the top-edge dissolve curve; 1 = linear. */
    private static final float TOP_FADE_CURVE = 0.55f;

    private static final float EMPTY_TEXT_SIZE = Type.FOOTNOTE.size();

    /** Supplies the rows; the values are re-read every frame. */
    public interface Entries {
        List<String> values();

        String label(String value);

        /** The row's list glyph, or {@code null} when none is wired. */
        @Nullable
        default ListIcon icon(String value) {
            return null;
        }

        /**
         * The item id whose model draws as the row's icon (preferred over {@link #icon}), or
         * {@code null}.
         */
        @Nullable
        default String itemId(String value) {
            return null;
        }

        /** The row's quieter secondary label, or {@code null}. */
        @Nullable
        default String trailing(String value) {
            return null;
        }

        /** Shown only when {@link #values()} is empty. */
        default String emptyMessage() {
            return "Nothing to choose from";
        }
    }

    private final String title;
    private final Entries entries;
    private final Predicate<String> selected;
    private final Consumer<String> onPick;
    private final boolean closeOnPick;
    private final Runnable requestClose;
    private final Runnable onClosedCallback;
    private final Supplier<GlassStyle> originStyle;

    /** Scale factor applied to every visual metric (size, padding, text). */
    private final float uiScale;

    /** Layer of the panel; content draws one layer above it. */
    private final float panelLayerUnused = 0f;
    private final int panelLayer;

    /**
     * Panel footprint in base px, scaled by {@link #uiScale} in {@link #preferredWidth()}/
     * {@link #preferredHeight()}; the list scrolls internally.
     */
    private final float width;
    private final float height;

    /**
     * The change callback does nothing; refilter polls the search value every frame instead.
     */
    private final SearchBar search = new SearchBar(0, 0, 1, 1, q -> {
    }).deepLens();
    private List<String> filtered = List.of();
    /**
     * The query and source size the {@link #filtered} cache was built for. {@link #refilter()}
     * rebuilds only when either changes.
     */
    private String appliedQuery;
    /**
     * -1 never equals a real size, and the null query never equals a string, so the first frame
     * always builds the cache and starts at the top.
     */
    private int appliedSourceSize = -1;

    /** The scroll the wheel wants; {@link #scrollY} eases toward it. */
    private float scrollTarget;
    private final ScrollGlide glide = new ScrollGlide();
    /** The on-screen scroll offset — <em>eased</em> toward {@link #scrollTarget} each frame. */
    private float scrollY;
    private float hoverAnim;
    private int hoverRow = -1;

    // Scrollbar-thumb drag state and the list geometry it needs, refreshed on every draw.
    private boolean draggingThumb;
    private float thumbGrabOffset;
    private float lastListTop;
    private float lastListHeight;
    private float lastThumbX;

    @Nullable
    private BiConsumer<WLGraphics2D, Float> triggerHandoff;
    private boolean handoffRides = true;

    @Nullable
    private PopoverStyle style;

    public CataloguePickerPopover(String title, Entries entries, Predicate<String> selected, Consumer<String> onPick, boolean closeOnPick, Runnable requestClose, Runnable onClosedCallback, Supplier<GlassStyle> originStyle, float uiScale, int panelLayer) {
        this(title, entries, selected, onPick, closeOnPick, requestClose, onClosedCallback, originStyle, uiScale, panelLayer, DEFAULT_WIDTH, DEFAULT_HEIGHT);
    }

    public CataloguePickerPopover(String title, Entries entries, Predicate<String> selected, Consumer<String> onPick, boolean closeOnPick, Runnable requestClose, Runnable onClosedCallback, Supplier<GlassStyle> originStyle, float uiScale, int panelLayer, float width, float height) {
        this.title = title;
        this.entries = entries;
        this.selected = selected;
        this.onPick = onPick;
        this.closeOnPick = closeOnPick;
        this.requestClose = requestClose;
        this.onClosedCallback = onClosedCallback;
        this.originStyle = originStyle;
        this.uiScale = uiScale;
        this.panelLayer = panelLayer;
        this.width = width;
        this.height = height;
        // The search bar draws one layer above the panel and opens ready for typing.
        this.search.style().layer(contentLayer());
        // The bar starts focused, so typing goes to the search as soon as the panel opens.
        this.search.setFocused(true);
    }

    /** Layer the search bar draws at — one above the panel. */
    private int contentLayer() {
        return panelLayer + 1;
    }

    /** The scale factor applied to every visual metric. */
    private float s() {
        return uiScale;
    }

    @Override
    public int preferredWidth() {
        return Math.round(width * s());
    }

    @Override
    public int preferredHeight() {
        return Math.round(height * s());
    }

    @Override
    public GlassStyle originStyle() {
        // A null supplier yields a null origin style.
        return originStyle == null ? null : originStyle.get();
    }

    /** The picker draws no bridge between its trigger and the panel. */
    @Override
    public boolean bridged() {
        return false;
    }

    @Override
    public void onClosed() {
        if (onClosedCallback != null) {
            onClosedCallback.run();
        }
    }

    /** Draws the trigger handoff with the given drawer. */
    public CataloguePickerPopover withTriggerHandoff(BiConsumer<WLGraphics2D, Float> drawer) {
        this.triggerHandoff = drawer;
        return this;
    }

    /** A handoff that stays in place while the panel expands/morphs — see {@link PopoverHost.PopoverContent#handoffRides()}. */
    public CataloguePickerPopover withFixedTriggerHandoff(BiConsumer<WLGraphics2D, Float> drawer) {
        this.triggerHandoff = drawer;
        this.handoffRides = false;
        return this;
    }

    @Override
    public boolean handoffRides() {
        return handoffRides;
    }

    @Override
    public boolean hasTriggerHandoff() {
        return triggerHandoff != null;
    }

    @Override
    public void extractTriggerHandoff(WLGraphics2D graphics, float handoff) {
        if (triggerHandoff != null) {
            triggerHandoff.accept(graphics, handoff);
        }
    }

    /**
     * Rebuild {@link #filtered} only when the query or the source size changed. On a query change
     * the scroll jumps to the top; a source-only change keeps the scroll.
     */
    private void refilter() {
        String q = this.search.getValue().trim().toLowerCase(Locale.ROOT);
        List<String> all = this.entries.values();
        boolean queryChanged = !q.equals(this.appliedQuery);
        // The cache is keyed on the query and the source size only. A source whose contents change
        // while its size stays the same keeps the previous filtered list.
        if (!queryChanged && all.size() == this.appliedSourceSize) {
            return;
        }
        this.appliedQuery = q;
        this.appliedSourceSize = all.size();
        // Row indices refer to the old list, so the remembered hover row is dropped.
        this.hoverRow = -1;
        if (q.isEmpty()) {
            // An empty query holds the source list itself, with no copy.
            this.filtered = all;
        } else {
            List<String> out = new ArrayList<>();
            for (String v : all) {
                // The match is a case-insensitive substring test on the label or on the raw value,
                // against the trimmed query.
                if (this.entries.label(v).toLowerCase(Locale.ROOT).contains(q) || v.toLowerCase(Locale.ROOT).contains(q)) {
                    out.add(v);
                }
            }
            this.filtered = out;
        }
        if (queryChanged) {
            // Both the drawn scroll and the target reset, so a new query jumps to the top instead
            // of gliding there.
            this.scrollY = 0f;
            this.scrollTarget = 0f;
        }
    }

    public CataloguePickerPopover style(PopoverStyle style) {
        this.style = style;
        return this;
    }

    @Override
    public PopoverStyle style() {
        return this.style == null ? PopoverStyle.getDefault() : this.style;
    }

    /** Top of the title text. */
    private float titleTop(int panelY) {
        float tsize = OptionRowWidget.LABEL_SIZE * s();
        return Fonts.SFPRO_DISPLAY.topForBaseline(panelY + PAD * s() + tsize * 0.59043f, tsize);
    }

    private float searchY(int panelY) {
        return titleTop(panelY) + OptionRowWidget.LABEL_SIZE * s() + 8f * s();
    }

    /** Top of the scroll window. */
    private float listTop(int panelY) {
        return searchY(panelY) + SEARCH_H * s() + 8f * s();
    }

    /** Bottom of the scroll window (inset by the padding). */
    private float listBottom(int panelY, int panelH) {
        return panelY + panelH - PAD * s();
    }

    /** Rows clip at the panel edge rather than at the list bottom. */
    private float clipBottom(int panelY, int panelH) {
        // Rows clip at the panel edge, while scroll range and row hit tests still start from the
        // list top.
        return panelY + panelH;
    }

    /** The top edge the rows dissolve into: the bottom of the title. */
    private float dissolveTop(int panelY) {
        return titleTop(panelY) + OptionRowWidget.LABEL_SIZE * s();
    }

    /** Height of the dissolve band between the title and the list top. */
    private float fadeBand(int panelY) {
        return Math.max(0f, listTop(panelY) - dissolveTop(panelY));
    }

    /** Alpha (0..1) of a row whose vertical center sits {@code leaving} px below {@link #dissolveTop}. */
    private float dissolve(float leaving, float fadeBand) {
        // A band of zero or less disables the fade. A row centered at or above the dissolve top
        // gets 0 and is skipped. Example: halfway through the band, 0.5^0.55 gives about 0.68.
        float progress = fadeBand <= 0f ? 1f : Mth.clamp(leaving / fadeBand, 0f, 1f);
        return progress >= 1f ? 1f : (float) Math.pow(progress, TOP_FADE_CURVE);
    }

    private float maxScroll(int panelY, int panelH) {
        // Content height minus window height, never negative. Example: 30 rows of 20 px in a 180
        // px window give 420.
        return Math.max(0f, this.filtered.size() * ROW_H * s() - (listBottom(panelY, panelH) - listTop(panelY)));
    }

    @Override
    public void extract(WLGraphics2D graphics, int panelX, int panelY, int panelW, int panelH, int mouseX, int mouseY, float delta, float reveal) {
        refilter();
        float s = s();
        float cx = panelX + panelW / 2f;
        float x0 = panelX + PAD * s;
        float x1 = panelX + panelW - PAD * s;
        // Easing works in seconds; delta is in ticks.
        float dtSeconds = delta / 20f;

        // Title and search materialize in stagger order.
        Matrix3x2fStack pose = graphics.pose();
        float tsize = OptionRowWidget.LABEL_SIZE * s;
        float titleTop = titleTop(panelY);
        // Stagger slot 0 is the title and slot 1 the search bar. Each enter must be matched by an
        // exit to restore the pose.
        float a = Materialize.enter(pose, Materialize.stagger(reveal, 0, SECTIONS), cx, titleTop + tsize / 2f, s);
        Fonts.SFPRO_DISPLAY.extract(graphics, this.title, x0, titleTop, tsize, ColorUtils.withAlpha(this.style().title(), a));
        Materialize.exit(pose);

        float searchY = searchY(panelY);
        a = Materialize.enter(pose, Materialize.stagger(reveal, 1, SECTIONS), cx, searchY + SEARCH_H * s / 2f, s);
        extractSearch(graphics, x0, searchY, x1 - x0, SEARCH_H * s, mouseX, mouseY, delta, a);
        Materialize.exit(pose);

        extractList(graphics, panelX, panelY, panelW, panelH, mouseX, mouseY, dtSeconds, reveal);
    }

    private void extractSearch(WLGraphics2D graphics, float x, float y, float w, float h, int mouseX, int mouseY, float delta, float alpha) {
        this.search.setX(Math.round(x));
        this.search.setY(Math.round(y));
        // Width and height are kept at 1 or more, even when the panel collapses during its
        // animation.
        this.search.setWidth(Math.max(1, Math.round(w)));
        this.search.setHeight(Math.max(1, Math.round(h)));
        // A radius of half the shorter side makes the bar a pill.
        this.search.setCornerRadius(0.5f * Math.min(w, h));
        // The text is half the bar height, clamped between the CAPTION1 and TITLE3 sizes at the
        // current scale.
        this.search.setTextSize(Mth.clamp(h * 0.5f, Type.CAPTION1.size() * s(), Type.TITLE3.size() * s()));
        this.search.active = true;
        this.search.setAlpha(alpha);
        graphics.widget(this.search, mouseX, mouseY, delta);
    }

    private void extractList(WLGraphics2D graphics, int panelX, int panelY, int panelW, int panelH, int mouseX, int mouseY, float dtSeconds, float reveal) {
        float s = s();
        float top = listTop(panelY);
        // The dissolve band starts at the bottom of the title.
        float topBound = dissolveTop(panelY);
        float bottom = listBottom(panelY, panelH);
        float viewH = bottom - top;
        // A collapsed window draws nothing and leaves the thumb geometry from the last draw in
        // place.
        if (viewH <= 1f) {
            return;
        }
        float max = maxScroll(panelY, panelH);
        // The target is clamped every frame because the filtered size and the panel height can
        // shrink under it.
        this.scrollTarget = Mth.clamp(this.scrollTarget, 0f, max);
        // While the thumb is dragged the drawn scroll equals the target, so the thumb tracks the
        // pointer with no easing lag.
        this.scrollY = this.draggingThumb ? this.scrollTarget : Mth.clamp(this.glide.step(this.scrollY, this.scrollTarget, SCROLL_GLIDE_SPEED, dtSeconds), 0f, max);
        this.lastListTop = top;
        this.lastListHeight = viewH;
        // The thumb sits in the right padding, one gap past the rows' right edge.
        this.lastThumbX = panelX + panelW - PAD * s + SCROLLBAR_GAP * s;

        // Text queued here is marked as this popover's text once the stratum closes.
        TextQueueMark textMark = WLRenderSystem.textMark();
        // endPopover and the text mark run in finally, so the empty-state early return still
        // closes the stratum.
        WLRenderSystem.contentStratum().beginPopover(panelLayer);
        try {
            if (this.filtered.isEmpty()) {
                extractEmptyState(graphics, panelX, panelW, top, bottom, reveal);
                return;
            }
            float rowH = ROW_H * s;
            float shown = ScrollGlide.shown(this.scrollY);
            float x0 = panelX + PAD * s;
            float x1 = panelX + panelW - PAD * s;
            float fadeBand = fadeBand(panelY);
            float clip = clipBottom(panelY, panelH);

            // Only rows inside the visible window are drawn; the scissor clips the rest.
            graphics.enableScissor(Math.round(x0), Math.round(topBound), Math.round(x1), Math.round(clip));
            try {
                // The first index reaches back into the dissolve band above the list top, so rows
                // scrolling out still draw while they fade. Example: shown scroll 50, band 24 and
                // row height 20 give floor(26 / 20) = 1.
                int firstVisible = Math.max(0, (int) Math.floor((shown - (top - topBound)) / rowH));
                // The last index runs to the panel's bottom edge, not to the list bottom, so a
                // partial row shows in the bottom padding.
                int lastVisible = Math.min(this.filtered.size() - 1, (int) Math.ceil((shown + (clip - top)) / rowH));

                // Hover is tested against the visible index span.
                boolean insideList = mouseX >= x0 && mouseX < x1 && mouseY >= top && mouseY < clip;
                int under = -1;
                if (insideList) {
                    int mouseRow = (int) Math.floor((mouseY - top + shown) / rowH);
                    if (mouseRow >= firstVisible && mouseRow <= lastVisible) {
                        under = mouseRow;
                    }
                }
                // Hover is only ever set, never cleared here, so after the pointer leaves, the
                // last row's fill fades out with hoverAnim.
                if (under >= 0) {
                    this.hoverRow = under;
                }
                // Pointer cursor over a clickable row.
                WLRenderSystem.cursors().requestIf(under >= 0, Cursors.Cursor.POINTER);
                // One shared hover amount serves every row, so moving between rows does not fade
                // the new row in from zero.
                this.hoverAnim = MathUtils.approach(this.hoverAnim, under >= 0 ? 1f : 0f, ROW_HOVER_SPEED, dtSeconds);

                for (int i = firstVisible; i <= lastVisible; i++) {
                    String value = this.filtered.get(i);
                    float ry = top + i * rowH - shown;
                    // Dissolve on the row's center; fully faded rows are skipped.
                    float fade = dissolve(ry + rowH / 2f - topBound, fadeBand);
                    if (fade <= 0f) {
                        continue;
                    }
                    extractRow(graphics, value, x0, ry, x1 - x0, rowH, reveal * fade, i == hoverRow);
                }
            } finally {
                graphics.disableScissor();
            }

            extractScrollbar(graphics, top, viewH, reveal);
        } finally {
            WLRenderSystem.contentStratum().endPopover();
            WLRenderSystem.markPopoverText(textMark);
        }
    }

    private void extractEmptyState(WLGraphics2D graphics, int panelX, int panelW, float top, float bottom, float reveal) {
        float size = EMPTY_TEXT_SIZE * s();
        // "No matches" appears when the source has entries but the query filters them all out.
        String message = this.entries.values().isEmpty() ? this.entries.emptyMessage() : "No matches";
        float msgW = Fonts.SFPRO_DISPLAY.width(message, size);
        float baseline = top + (bottom - top) / 2f + size * 0.59043f * 0.5f;
        Fonts.SFPRO_DISPLAY.extract(graphics, message, panelX + (panelW - msgW) / 2f, Fonts.SFPRO_DISPLAY.topForBaseline(baseline, size), size, ColorUtils.withAlpha(this.style().emptyMessage(), reveal));
    }

    private void extractRow(WLGraphics2D graphics, String value, float x, float y, float w, float rowH, float reveal, boolean hovered) {
        float s = s();
        // Without a predicate no row counts as selected.
        boolean isSelected = this.selected != null && this.selected.test(value);
        float radius = rowH * 0.28f;
        if (isSelected) {
            int fill = ColorUtils.withAlpha(this.style().selectedRowFill(), reveal);
            graphics.fillRoundedGradient(x, y, x + w, y + rowH, fill, fill, fill, fill, radius);
        } else if (hovered) {
            int fill = ColorUtils.withAlpha(this.style().rowHoverFill(), reveal * this.hoverAnim);
            graphics.fillRoundedGradient(x, y, x + w, y + rowH, fill, fill, fill, fill, radius);
        }

        // The icon leads the row when the entry has one: the item model if it draws, else the list glyph.
        float textX = x + 6f * s;
        String itemId = this.entries.itemId(value);
        ListIcon icon = this.entries.icon(value);
        if (itemId != null || icon != null) {
            float iconSize = rowH * 0.7f;
            float iconY = y + (rowH - iconSize) / 2f;
            // The item model is tried first. When it reports it did not draw, the glyph is used.
            // Reaching this line with a null id means the icon is non-null.
            if (itemId == null || !ItemModels.extractPlain(graphics, itemId, textX, iconY, iconSize, this.panelLayer, reveal)) {
                ListIcons.extract(graphics, icon != null ? icon : ListIcons.forItem(itemId), textX, iconY, iconSize, reveal);
            }
            textX += iconSize + 5f * s;
        }

        float size = Math.min(OptionRowWidget.LABEL_SIZE * s, rowH * 0.55f);
        // Trailing mark: MINUS for a selected entry while the popover stays open, PLUS otherwise.
        float iconSize = size * 0.75f;
        float tx = x + w - 6f * s - iconSize;

        // Secondary label right-anchors before the mark; the primary truncates into what remains.
        float right = tx - 5f * s;
        String trailing = this.entries.trailing(value);
        if (trailing != null && !trailing.isEmpty()) {
            float tsize = size * 0.85f;
            float tw = Fonts.SFPRO_DISPLAY.width(trailing, tsize);
            float baseline = y + rowH / 2f + tsize * 0.7f * 0.5f;
            Fonts.SFPRO_DISPLAY.extract(graphics, trailing, right - tw, Fonts.SFPRO_DISPLAY.topForBaseline(baseline, tsize), tsize, ColorUtils.withAlpha(this.style().tertiaryLabel(), reveal));
            right -= tw + 6f * s;
        }
        // The label keeps at least 4 px of width even when the trailing text crowds it out.
        String label = Fonts.SFPRO_DISPLAY.truncate(this.entries.label(value), size, Math.max(4f, right - textX));
        float baseline = y + rowH / 2f + size * 0.7f * 0.5f;
        Fonts.SFPRO_DISPLAY.extract(graphics, label, textX, Fonts.SFPRO_DISPLAY.topForBaseline(baseline, size), size, ColorUtils.withAlpha(isSelected ? this.style().selectedLabel() : this.style().label(), reveal));

        // With closeOnPick the mark is always PLUS, since the panel closes on the pick.
        Icons.Icon action = isSelected && !this.closeOnPick ? Icons.MINUS : Icons.PLUS;
        action.extract(graphics, tx, y + (rowH - iconSize) / 2f, iconSize, ColorUtils.withAlpha(isSelected ? this.style().selectedLabel() : this.style().tertiaryLabel(), reveal));
    }

    /** Thumb height — the viewport's share of the content, floored so it stays grabbable. 0 = no overflow. */
    private float thumbHeight(float viewH) {
        float contentH = this.filtered.size() * ROW_H * s();
        // A half-pixel tolerance hides the bar when the content only just fits. A height of 0
        // tells callers there is no bar.
        if (contentH <= viewH + 0.5f) {
            return 0f;
        }
        // Example: a 200 px window over 800 px of content gives a 50 px thumb. The 14 px floor
        // keeps it grabbable.
        return Math.max(14f * s(), viewH * (viewH / contentH));
    }

    private float thumbTravel(float viewH) {
        return Math.max(0f, viewH - thumbHeight(viewH));
    }

    private float lastMaxScroll() {
        return Math.max(0f, this.filtered.size() * ROW_H * s() - this.lastListHeight);
    }

    private float thumbY() {
        float max = lastMaxScroll();
        // The thumb's travel fraction equals the drawn scroll as a fraction of the maximum scroll.
        float t = max <= 0f ? 0f : Mth.clamp(this.scrollY / max, 0f, 1f);
        return this.lastListTop + thumbTravel(this.lastListHeight) * t;
    }

    private void extractScrollbar(WLGraphics2D graphics, float top, float viewH, float reveal) {
        float thumbH = thumbHeight(viewH);
        if (thumbH <= 0f) {
            return;
        }
        float s = s();
        float x0 = this.lastThumbX;
        float y = thumbY();
        int color = ColorUtils.withAlpha(this.style().scrollbar(this.draggingThumb), reveal);
        graphics.fillRoundedGradient(x0, y, x0 + SCROLLBAR_W * s, y + thumbH, color, color, color, color, SCROLLBAR_W * s / 2f);
    }

    private boolean isOverThumb(double mouseX, double mouseY) {
        float thumbH = thumbHeight(this.lastListHeight);
        if (thumbH <= 0f) {
            return false;
        }
        float grab = SCROLLBAR_GRAB * s();
        float y = thumbY();
        // The grab zone widens the thumb horizontally by SCROLLBAR_GRAB on both sides but not
        // vertically.
        return mouseX >= this.lastThumbX - grab && mouseX <= this.lastThumbX + SCROLLBAR_W * s() + grab && mouseY >= y && mouseY < y + thumbH;
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick, int panelX, int panelY, int panelW, int panelH) {
        // Only the left button is handled. Other buttons fall through to the host.
        if (event.button() != 0) {
            return false;
        }
        // The thumb is tested first so it wins over the search bar and the rows.
        if (isOverThumb(event.x(), event.y())) {
            this.draggingThumb = true;
            // The grab offset keeps the thumb from jumping so its top aligns with the pointer.
            this.thumbGrabOffset = (float) event.y() - thumbY();
            return true;
        }
        if (this.search.isMouseOver(event.x(), event.y())) {
            this.search.setFocused(true);
            this.search.onClick(event, doubleClick);
            return true;
        }
        float s = s();
        float top = listTop(panelY);
        float bottom = clipBottom(panelY, panelH);
        float x0 = panelX + PAD * s;
        float x1 = panelX + panelW - PAD * s;
        // Clicks inside the panel but outside the rows are still consumed.
        if (event.x() < x0 || event.x() >= x1 || event.y() < top || event.y() >= bottom) {
            return true;
        }
        // The row is found from the drawn scroll at press time.
        int index = (int) Math.floor((event.y() - top + this.scrollY) / (ROW_H * s));
        if (index >= 0 && index < this.filtered.size()) {
            float rowH = ROW_H * s;
            // The pick fires on release only if the pointer is still over the same row.
            return this.gate.arm((mx, my) -> mx >= x0 && mx < x1 && my >= top && my < bottom && (int) Math.floor((my - top + this.scrollY) / rowH) == index && index < this.filtered.size(), () -> {
                // The pick is delivered before any close request.
                this.onPick.accept(this.filtered.get(index));
                if (this.closeOnPick && this.requestClose != null) {
                    this.requestClose.run();
                }
            });
        }
        return true;
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY, int panelX, int panelY, int panelW, int panelH) {
        if (this.draggingThumb) {
            float travel = thumbTravel(this.lastListHeight);
            float max = lastMaxScroll();
            // This inverts thumbY: the pointer position minus the grab offset becomes a travel
            // fraction, then a scroll offset.
            float t = travel <= 0f ? 0f : ((float) event.y() - this.thumbGrabOffset - this.lastListTop) / travel;
            this.scrollTarget = Mth.clamp(t * max, 0f, max);
            this.scrollY = this.scrollTarget;
            return true;
        }
        // Only a focused search bar receives drags.
        return this.search.isFocused() && this.search.mouseDragged(event, dragX, dragY);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        boolean was = this.draggingThumb;
        this.draggingThumb = false;
        // The release is consumed when the gate fires a pick or when a thumb drag ends.
        return this.gate.release(event.x(), event.y()) || was;
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY, int panelX, int panelY, int panelW, int panelH) {
        // The wheel moves the target; the draw eases the drawn scroll to it. Dragging the thumb snaps.
        this.scrollTarget = Mth.clamp(this.scrollTarget - (float) scrollY * SCROLL_STEP * s(), 0f, maxScroll(panelY, panelH));
        return true;
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // Keys and characters reach only a focused search bar. Otherwise they return false to the
        // host.
        return this.search.isFocused() && this.search.keyPressed(event);
    }

    @Override
    public boolean charTyped(CharacterEvent event) {
        return this.search.isFocused() && this.search.charTyped(event);
    }
}
