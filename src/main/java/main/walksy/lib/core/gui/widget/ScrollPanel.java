/*
 * A vertically scrolling container that stacks child widgets at logical offsets below its top,
 * eases the visible offset toward a scroll target each frame, fades children as they pass into a
 * band above the panel, draws a draggable scrollbar, and routes input to the child under the
 * pointer or to the focused child. addChild records each child's key, logical y and gap in
 * parallel lists, and relayout recomputes those offsets from the gaps and current heights. clear
 * parks keyed children in a recycle map, so a later addChild with the same key and a matching
 * width reuses the widget and its focus. Each extract call first runs the deferred action, the
 * stale rebuild and any carried scroll, then steps the glide, positions the children and draws.
 */
package main.walksy.lib.core.gui.widget;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BiPredicate;
import java.util.function.BooleanSupplier;

import main.walksy.lib.core.gui.WLScreen;
import main.walksy.lib.core.gui.style.Theme;
import main.walksy.lib.core.platform.WLInput;
import main.walksy.lib.core.render.Cursors;
import main.walksy.lib.core.render.DevicePixels;
import main.walksy.lib.core.render.TextQueueMark;
import main.walksy.lib.core.render.WLGraphics2D;
import main.walksy.lib.core.render.WLRenderSystem;
import main.walksy.lib.core.render.glass.api.GlassStyle;
import main.walksy.lib.core.utils.ColorUtils;

import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;

import org.joml.Matrix3x2fStack;

public class ScrollPanel extends WLWidget {

    /**
     * One wheel notch moves the target by this times uiScale, so at scale 2 a notch is 60 pixels.
     */
    private static final float WHEEL_STEP = 30.0f;

    private static final float SCROLL_SPEED = 14.0f;

    /**
     * Tolerance for atBottom: a target within 2 × uiScale of the maximum still counts as pinned to
     * the bottom.
     */
    private static final float BOTTOM_SLOP = 2.0f;

    /**
     * Exponent in dissolve; being below 1, it lifts partial fades, e.g. a linear 0.25 becomes
     * about 0.467.
     */
    private static final float TOP_FADE_CURVE = 0.55f;

    private static final int EDGE_LAYER = 16;

    private static final float SCROLLBAR_WIDTH = 2.5f;

    /**
     * Widens only the horizontal hit area of the thumb, on both sides of the track.
     */
    private static final float THUMB_HIT_SLOP = 3.0f;

    private static final int SCROLLBAR_GUTTER = 6;

    private static final int MIN_THUMB_HEIGHT = 16;

    /**
     * Shared counter, so each panel takes a distinct fade key for its top-edge glass.
     */
    private static final AtomicLong FADE_KEYS = new AtomicLong(377857L);

    private final long edgeFadeKey = FADE_KEYS.incrementAndGet();

    /**
     * Integer.MIN_VALUE means no top edge was set, and edgeTop then falls back to the panel's own
     * y.
     */
    private int topEdgeY = Integer.MIN_VALUE;

    /**
     * children, keys, logicalY and gaps are parallel lists kept at the same size and index.
     */
    private final List<AbstractWidget> children = new ArrayList<>();

    private AbstractWidget header;

    /**
     * Null entries are allowed; only non-null keys are parked for reuse by clear.
     */
    private final List<Object> keys = new ArrayList<>();

    /**
     * Offsets from the panel top, independent of scroll; the first child's offset includes
     * contentInsetTop.
     */
    private final List<Integer> logicalY = new ArrayList<>();

    /**
     * The first child's gap is always stored as 0, whatever the caller passed.
     */
    private final List<Integer> gaps = new ArrayList<>();

    private final Map<Object, AbstractWidget> recycled = new HashMap<>();

    /**
     * Focused child at the last clear; if it is reclaimed, it becomes the focused child again.
     */
    private AbstractWidget recycledFocus;
    /**
     * Logical bottom of the last child, including the top inset but not the bottom inset.
     */
    private int contentHeight;
    /**
     * scrollY is the offset drawn this frame; scrollTarget is the offset the glide moves it
     * toward.
     */
    private float scrollY;
    private float scrollTarget;
    /**
     * Set by carryScroll and consumed once on the next extract.
     */
    private boolean carryPending;
    private float carriedScrollY;

    private float carriedScrollTarget;
    private final ScrollGlide glide = new ScrollGlide();
    private boolean draggingThumb;

    /**
     * Distance from the thumb top to the pointer at grab time, so dragging does not make the thumb
     * jump.
     */
    private float thumbDragGrabOffset;
    private AbstractWidget focusedChild;

    /**
     * Single slot: a second defer before the next frame replaces the first action.
     */
    private Runnable deferred;
    private BooleanSupplier staleWhen;
    private Runnable staleRebuild;

    private int contentInsetTop;

    private int contentInsetBottom;

    /**
     * Receives the mouse x and y; true means an overlay covers the pointer there.
     */
    private BiPredicate<Integer, Integer> pointerOccluder;

    /**
     * Stored in scaled pixels; shortens the track at both its top and bottom.
     */
    private float scrollbarEndInset;

    private float scrollbarRightShift;
    private static float uiScale() {
        return WLScreen.uiScaleFactor();
    }

    public ScrollPanel(int x, int y, int width, int height) {
        super(x, y, width, height);
    }

    /**
     * Only the horizontal delta is pushed to children and header, because their y is recomputed
     * from logicalY and scroll on every frame.
     */
    public void moveTo(int x, int y) {
        int dx = x - this.getX();
        this.setX(x);
        this.setY(y);
        if (dx == 0) return;
        for (AbstractWidget child : this.children) {
            child.setX(child.getX() + dx);
        }
        if (this.header != null) this.header.setX(this.header.getX() + dx);
    }

    /**
     * The header has no logical offset: it sits at the panel top minus the scroll, so it scrolls
     * away with the content.
     */
    public void setHeader(AbstractWidget header) {
        this.header = header;
        if (header != null) {
            header.setX(this.getX());
            header.setY(this.getY() - Math.round(this.scrollY));
        }
    }

    public int viewTop() {
        return edgeTop();
    }

    /**
     * Sets only the clamped target; the visible offset glides there over the following frames.
     */
    public void scrollTo(float offset) {
        this.scrollTarget = clampScroll(offset);
    }

    /**
     * A relayout is needed because every child's logical y includes this inset.
     */
    public void setContentInsetTop(int px) {
        this.contentInsetTop = Math.max(0, px);
        relayout();
    }

    /**
     * Only maxScroll depends on the bottom inset, so reclamping is enough; the target is clamped
     * on the next extract.
     */
    public void setContentInsetBottom(int px) {
        this.contentInsetBottom = Math.max(0, px);
        this.scrollY = clampScroll(this.scrollY);
    }

    public void setPointerOccluder(BiPredicate<Integer, Integer> occluder) {
        this.pointerOccluder = occluder;
    }

    public float scrollOffset() {
        return this.scrollY;
    }

    public void setScrollbarInsets(float endInset, float rightShift) {
        this.scrollbarEndInset = Math.max(0, endInset) * uiScale();
        this.scrollbarRightShift = rightShift * uiScale();
    }

    private float barWidth() {
        return SCROLLBAR_WIDTH * uiScale();
    }

    private float trackX1() {
        return this.getX() + this.getWidth() + this.scrollbarRightShift;
    }

    private float trackX0() {
        return trackX1() - barWidth();
    }

    /**
     * Example: height 200 and an end inset of 10 give a track from y + 10 with length 180; the
     * length never goes below 1.
     */
    private float trackTopY() {
        return this.getY() + this.scrollbarEndInset;
    }

    private float trackLen() {
        return Math.max(1.0f, this.getHeight() - this.scrollbarEndInset * 2.0f);
    }

    /**
     * Receives the child's absolute x and y and the panel's contentWidth.
     */
    @FunctionalInterface
    public interface ChildFactory<T extends AbstractWidget> {
        T create(int x, int y, int width);
    }

    /**
     * Called on a recycled widget when claim reuses it, so it can resize for its new content.
     */
    @FunctionalInterface
    public interface Revalidating {
        void revalidateSize();
    }

    /**
     * Consulted before a click reaches the child through WLInput; returning true consumes the
     * event.
     */
    public interface ClickInterceptor {

        boolean interceptClick(MouseButtonEvent event);

        default boolean interceptRelease(MouseButtonEvent event) {
            return false;
        }
    }

    /**
     * Receives the fade band in the coordinates the child draws in, before the sub-pixel pose
     * shift.
     */
    public interface PositionalFade {

        void setFadeBand(float bandTop, float bandHeight);
    }

    /**
     * For children that paint below their bounds; paintBottom drives culling and fading, while the
     * header alpha uses the child's own centre.
     */
    public interface ExtendedPaint {

        float paintBottom();

        void setHeaderAlpha(float alpha);

        void setDissolveBand(float bandTop, float bandHeight);
    }

    public <T extends AbstractWidget> T addChild(int gapBefore, ChildFactory<T> factory) {
        return addChild(gapBefore, null, factory);
    }

    /**
     * Example: on an empty panel with inset 4, the gap is ignored and y is 4; a 20-pixel child
     * makes contentHeight 24, and a next child with gap 6 lands at 30.
     */
    public <T extends AbstractWidget> T addChild(int gapBefore, Object key, ChildFactory<T> factory) {
        int gap = this.children.isEmpty() ? 0 : gapBefore;
        int y = (this.children.isEmpty() ? this.contentInsetTop : this.contentHeight) + gap;
        T child = claim(key, y, factory);
        this.children.add(child);
        this.keys.add(key);
        this.logicalY.add(y);
        this.gaps.add(gap);
        this.contentHeight = y + child.getHeight();
        return child;
    }

    @SuppressWarnings("unchecked")
    private <T extends AbstractWidget> T claim(Object key, int y, ChildFactory<T> factory) {
        AbstractWidget kept = key == null ? null : this.recycled.remove(key);
        if (kept != null && kept.getWidth() == contentWidth()) {

            kept.setX(this.getX());
            kept.setY(this.getY() + y);
            if (kept == this.recycledFocus) this.focusedChild = kept;
            if (kept instanceof Revalidating re) re.revalidateSize();
            return (T) kept;
        }
        if (kept != null) kept.setFocused(false);
        return factory.create(this.getX(), this.getY() + y, contentWidth());
    }

    public int contentWidth() {
        // Leaves 8.5 × uiScale pixels for the scrollbar; for example, width 200 at scale 2 gives
        // 183, and the result is never below 1.
        return Math.max(1, Math.round(this.getWidth() - 8.5f * uiScale()));
    }

    public int contentHeight() {
        return this.contentHeight;
    }

    /**
     * Call after child heights change; bottom state and the old maximum are captured first so a
     * panel pinned to the bottom follows the growth.
     */
    public void relayout() {
        boolean atBottom = atBottom();
        float previousMax = maxScroll();
        int y = this.contentInsetTop;
        for (int i = 0; i < this.children.size(); i++) {
            int gap = this.gaps.get(i);
            y += gap;
            this.logicalY.set(i, y);
            y += this.children.get(i).getHeight();
        }
        this.contentHeight = y;
        this.scrollY = clampScroll(this.scrollY);
        followGrowth(atBottom, previousMax);
    }

    /**
     * Copies the values now and applies them on the next extract, after deferred work and the
     * stale rebuild have run.
     */
    public void carryScroll(ScrollPanel previous) {
        if (previous == null) return;
        this.carryPending = true;
        this.carriedScrollY = previous.scrollY;
        this.carriedScrollTarget = previous.scrollTarget;
    }

    /**
     * Runs at the start of the next extract, or right after a stale rebuild.
     */
    public void defer(Runnable action) {
        this.deferred = action;
    }

    public void rebuildWhenStale(BooleanSupplier stale, Runnable rebuild) {
        this.staleWhen = stale;
        this.staleRebuild = rebuild;
    }

    /**
     * One-shot: the supplier and rebuild are cleared before the rebuild runs, so the rebuild can
     * register itself again.
     */
    private void revalidate() {
        BooleanSupplier stale = this.staleWhen;
        Runnable rebuild = this.staleRebuild;
        if (stale == null || rebuild == null || !stale.getAsBoolean()) return;
        this.staleWhen = null;
        this.staleRebuild = null;

        // Scroll is saved before the rebuild and restored after it, because a rebuild that calls
        // clear would zero both values.
        float keepScrollY = this.scrollY;
        float keepScrollTarget = this.scrollTarget;
        boolean atBottom = atBottom();
        float previousMax = maxScroll();
        rebuild.run();
        // Deferred work queued by the rebuild runs before the restored scroll is clamped against
        // the new content height.
        flushDeferred();
        this.scrollY = clampScroll(keepScrollY);
        this.scrollTarget = clampScroll(keepScrollTarget);
        followGrowth(atBottom, previousMax);
    }

    public void clear() {
        // Widgets parked by the previous clear are unfocused and discarded, so only one generation
        // is kept.
        dropRecycled();
        for (int i = 0; i < this.children.size(); i++) {
            Object key = this.keys.get(i);
            if (key != null) this.recycled.put(key, this.children.get(i));
        }
        this.recycledFocus = this.focusedChild;
        this.children.clear();
        this.keys.clear();
        this.logicalY.clear();
        this.gaps.clear();
        this.contentHeight = 0;
        this.scrollY = 0.0f;
        this.scrollTarget = 0.0f;
        this.focusedChild = null;
        this.draggingThumb = false;
    }

    private void dropRecycled() {
        for (AbstractWidget widget : this.recycled.values()) {
            widget.setFocused(false);
        }
        this.recycled.clear();
        this.recycledFocus = null;
    }

    /**
     * The slot is emptied before the action runs, so the action can defer again.
     */
    private void flushDeferred() {
        Runnable action = this.deferred;
        if (action == null) return;
        this.deferred = null;
        action.run();
    }

    /**
     * Returns the live list, not a copy.
     */
    public List<AbstractWidget> children() {
        return this.children;
    }

    /**
     * Draws a blurred, untinted glass strip over the band between edgeTop and the panel top, at
     * the panel's alpha.
     */
    private void extractTopEdge(WLGraphics2D graphics, float alpha) {
        if (alpha <= 0.001f || edgeBand() <= 0) return;
        float full = edgeBand();
        if (full < 1.0f) return;
        graphics.glass()
                .dimensions(this.getX(), edgeTop(), this.getWidth(), full)
                .cornerRadius(0.0f)
                .style(new GlassStyle()
                        .fadeKey(this.edgeFadeKey)
                        .layer(EDGE_LAYER)
                        .blurRadius(10)
                        .blurFalloff(true)
                        .tint(0xFFFFFF, 0.0f)
                        .refractionStrength(0.0f)
                        .refractionThickness(0.0f)
                        .refractionFactor(1.0f)
                        .refractionDispersion(0.0f)
                        .fresnelRange(0.0f)
                        .fresnelHardness(0.0f)
                        .fresnelFactor(0.0f)
                        .glareRange(0.0f)
                        .glareHardness(0.0f)
                        .edgeDarken(0.0f)
                        .brightEdge(0.0f)
                        .rimLight(Theme.get().rimLightColor(), 0.0f)
                        .shadow(0.0f, 0.0f, 0.0f, 0.0f)
                        .shadowColor(Theme.get().shadowColor(), 0.0f)
                        .scaled(uiScale())
                        .opacity(alpha))
                .extract();
    }

    public void setTopEdge(int absoluteY) {
        this.topEdgeY = absoluteY;
    }

    /**
     * Example: a top edge at 40 and a panel y of 60 give a 20-pixel band; a top edge below the
     * panel gives 0.
     */
    private float edgeBand() {
        return Math.max(0, this.getY() - edgeTop());
    }

    private int edgeTop() {
        return this.topEdgeY == Integer.MIN_VALUE ? this.getY() : Math.min(this.topEdgeY, this.getY());
    }

    /**
     * Example: content 500 with bottom inset 20 in a 300-pixel panel allows 220 pixels of scroll.
     */
    private float maxScroll() {
        return Math.max(0.0f, this.contentHeight + contentInsetBottom - this.getHeight());
    }

    /**
     * False when nothing can scroll, so a panel that was short never starts pinned.
     */
    private boolean atBottom() {
        float max = maxScroll();
        return max > 0 && this.scrollTarget >= max - BOTTOM_SLOP * uiScale();
    }

    private void followGrowth(boolean atBottom, float previousMax) {
        if (atBottom && maxScroll() > previousMax) {
            this.scrollTarget = maxScroll();
        }
    }

    private float clampScroll(float v) {
        return Math.max(0.0f, Math.min(v, maxScroll()));
    }

    /**
     * Children land on whole pixels; the fractional part of the scroll is applied as a pose
     * translate in extract.
     */
    private void syncChildPositions() {
        int offset = Math.round(this.scrollY);
        for (int i = 0; i < this.children.size(); i++) {
            this.children.get(i).setY(this.getY() + this.logicalY.get(i) - offset);
        }
        if (this.header != null) this.header.setY(this.getY() - offset);
    }

    private void setFocusedChild(AbstractWidget child) {
        if (this.focusedChild == child) return;
        if (this.focusedChild != null) this.focusedChild.setFocused(false);
        this.focusedChild = child;
        if (child != null) child.setFocused(true);
    }

    @Override
    protected void extract(WLGraphics2D graphics, int mouseX, int mouseY, float partialTick) {
        flushDeferred();
        revalidate();
        if (this.carryPending) {

            this.carryPending = false;
            this.scrollY = Math.max(0.0f, this.carriedScrollY);
            this.scrollTarget = this.carriedScrollTarget;
        }

        this.scrollTarget = clampScroll(this.scrollTarget);
        // Outside a drag, scrollY is only floored at zero, so an offset left past a shrunken
        // maximum glides back to the clamped target instead of jumping.
        this.scrollY = this.draggingThumb ? clampScroll(this.scrollY) : Math.max(0.0f, this.scrollY);
        if (!this.draggingThumb && this.scrollY != this.scrollTarget) {
            this.scrollY = this.glide.step(this.scrollY, this.scrollTarget,
                    SCROLL_SPEED, WLRenderSystem.frameDeltaSeconds());
        }
        syncChildPositions();

        int x0 = this.getX();
        int x1 = this.getX() + this.getWidth();
        int y1 = this.getY() + this.getHeight();
        int y0 = edgeTop();
        // The clip starts at edgeTop, so children scrolling into the band above the panel are
        // still drawn there while they fade.
        graphics.enableScissor(x0, y0, x1, y1);

        Matrix3x2fStack pose = graphics.pose();
        pose.pushMatrix();
        // Example: scrollY 12.4 is placed at 12 by syncChildPositions, and the shift of -0.4,
        // passed through DevicePixels.snapY, gives sub-pixel motion.
        float poseShift = DevicePixels.snapY(Math.round(this.scrollY) - this.scrollY, pose);
        pose.translate(0.0f, poseShift);

        float alpha = this.getAlpha();

        // While an overlay covers the pointer, children get a far-off position so they show no hover.
        boolean underOverlay = this.pointerOccluder != null && this.pointerOccluder.test(mouseX, mouseY);
        int childMouseX = underOverlay ? -10_000 : mouseX;
        int childMouseY = underOverlay ? -10_000 : mouseY;

        // The mark taken before drawing lets markContentText tag text queued by the children.
        TextQueueMark textMark = WLRenderSystem.textMark();
        WLRenderSystem.contentStratum().begin();
        try {
            float fadeBand = edgeBand();
            // A culled or fully faded header is set to alpha 0, because extractChild leaves its
            // alpha unchanged in that case.
            if (this.header != null
                    && !extractChild(graphics, this.header, y0, y1, fadeBand, poseShift, alpha, childMouseX, childMouseY, partialTick)) {
                this.header.setAlpha(0.0f);
            }
            for (AbstractWidget child : this.children) {
                extractChild(graphics, child, y0, y1, fadeBand, poseShift, alpha, childMouseX, childMouseY, partialTick);
            }
        } finally {
            WLRenderSystem.contentStratum().end();
            WLRenderSystem.markContentText(textMark);
            pose.popMatrix();
        }
        graphics.disableScissor();
        extractTopEdge(graphics, alpha);

        WLRenderSystem.contentStratum().begin();
        try {
            extractScrollbar(graphics, mouseX, mouseY);
        } finally {
            WLRenderSystem.contentStratum().end();
        }
    }

    /**
     * Returns false when the child lies outside y0 to y1 or fades to nothing, and then does not
     * draw it.
     */
    private boolean extractChild(WLGraphics2D graphics, AbstractWidget child, int y0, int y1,
                                 float fadeBand, float poseShift, float alpha, int mouseX, int mouseY,
                                 float partialTick) {
        ExtendedPaint tall = child instanceof ExtendedPaint ep ? ep : null;
        float paintBottom = tall != null ? tall.paintBottom()
                : child.getY() + child.getHeight();
        if (paintBottom < y0 || child.getY() > y1) return false;
        // The fade follows the child's vertical centre inside the band; a child centred mid-band
        // gets a linear 0.5 and a fade of about 0.683.
        float ownFade = dissolve(child.getY() + child.getHeight() / 2.0f - y0, fadeBand);
        float fade = ownFade;
        if (child instanceof PositionalFade positional) {
            fade = dissolve(paintBottom - y0, fadeBand);
            // Subtracting poseShift turns the band into the child's coordinates before
            // translation.
            positional.setFadeBand(y0 - poseShift, fadeBand);
        }
        if (tall != null) {
            fade = dissolve(paintBottom - y0, fadeBand);
            tall.setHeaderAlpha(alpha * ownFade);
            tall.setDissolveBand(y0 - poseShift, fadeBand);
        }
        if (fade <= 0.0f) return false;
        child.setAlpha(alpha * fade);
        graphics.widget(child, mouseX, mouseY, partialTick);
        return true;
    }

    /**
     * Exposes the same curve so children can fade their own parts against the band they were
     * given.
     */
    public static float fadeAt(float y, float bandTop, float bandHeight) {
        return dissolve(y - bandTop, bandHeight);
    }

    /**
     * A band of zero or less disables fading; otherwise, with a 20-pixel band and 5 pixels inside
     * it, linear is 0.25 and the result is about 0.467.
     */
    private static float dissolve(float leaving, float fadeBand) {
        float linear = fadeBand <= 0 ? 1.0f : Math.max(0.0f, Math.min(1.0f, leaving / fadeBand));
        return linear >= 1.0f ? 1.0f : (float) Math.pow(linear, TOP_FADE_CURVE);
    }

    private void extractScrollbar(WLGraphics2D graphics, int mouseX, int mouseY) {
        float maxScroll = maxScroll();
        // Not drawn when there is at most half a pixel of scroll.
        if (maxScroll <= 0.5f) return;
        float trackX0 = trackX0();
        float trackX1 = trackX1();
        float trackY0 = trackTopY();
        float trackY1 = trackY0 + trackLen();
        float radius = barWidth() / 2.0f;

        int groove = ColorUtils.withAlpha(Theme.get().separator(), 0.45f);
        graphics.fillRoundedGradient(trackX0, trackY0, trackX1, trackY1,
                groove, groove, groove, groove, radius);
        float thumbH = thumbHeight();
        float thumbY = thumbTop();
        // Shows the vertical-resize cursor while dragging or hovering the thumb.
        WLRenderSystem.cursors()
                .requestIf(this.draggingThumb || isOverThumb(mouseX, mouseY), Cursors.Cursor.RESIZE_NS);
        int thumb = Theme.get().secondaryLabel();
        graphics.fillRoundedGradient(trackX0, thumbY, trackX1, thumbY + thumbH,
                thumb, thumb, thumb, thumb, radius);
    }

    /**
     * The ratio divides by content plus panel height; for example, height 300 and content 900 give
     * 0.25, so a 300-pixel track has a 75-pixel thumb, never less than 16 × uiScale.
     */
    private float thumbHeight() {
        float total = this.contentHeight + this.getHeight();
        float ratio = total <= 0 ? 1.0f : this.getHeight() / total;
        return Math.max(MIN_THUMB_HEIGHT * uiScale(), trackLen() * ratio);
    }

    /**
     * Uses the animated scrollY, so the thumb follows the glide; t is capped at 1 because scrollY
     * can overshoot the maximum.
     */
    private float thumbTop() {
        float max = maxScroll();

        float travel = Math.max(0.0f, trackLen() - thumbHeight());
        float t = max <= 0 ? 0.0f : Math.min(1.0f, this.scrollY / max);
        return trackTopY() + travel * t;
    }

    private boolean isOverThumb(double mouseX, double mouseY) {
        if (maxScroll() <= 0.5f) return false;
        float thumbY0 = thumbTop();
        float thumbY1 = thumbY0 + thumbHeight();
        float slop = THUMB_HIT_SLOP * uiScale();
        return mouseX >= trackX0() - slop && mouseX < trackX1() + slop
                && mouseY >= thumbY0 && mouseY < thumbY1;
    }

    /**
     * The track can be shifted right of the panel bounds, so the thumb's hit area is added to the
     * hover test.
     */
    @Override
    public boolean isMouseOver(double mouseX, double mouseY) {
        return super.isMouseOver(mouseX, mouseY)
                || (this.active && this.visible && isOverThumb(mouseX, mouseY));
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // Children are repositioned first, so hit tests match the current scroll even if it
        // changed since the last frame.
        syncChildPositions();
        // The thumb takes precedence over any child beneath it.
        if (isOverThumb(event.x(), event.y())) {
            this.draggingThumb = true;
            this.thumbDragGrabOffset = (float) event.y() - thumbTop();
            return true;
        }
        AbstractWidget hit = childAt(event.x(), event.y());
        if (hit != null) {
            setFocusedChild(hit);
            if (hit instanceof ClickInterceptor interceptor && interceptor.interceptClick(event)) return true;
            return WLInput.mouseClicked(hit, event, doubleClick);
        }
        // A click on empty space drops focus.
        setFocusedChild(null);
        return false;
    }

    private AbstractWidget childAt(double mouseX, double mouseY) {
        // The header is tested before the children.
        if (this.header != null && this.header.isMouseOver(mouseX, mouseY)) return this.header;
        for (AbstractWidget child : this.children) {
            if (child.isMouseOver(mouseX, mouseY)) return child;
        }
        return null;
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY) {
        if (this.draggingThumb) {
            // Example: track 300 and thumb 75 leave 225 pixels of travel; a pointer 112.5 pixels
            // down it gives t 0.5, or half of maxScroll.
            float travel = trackLen() - thumbHeight();
            float t = travel <= 0.0f ? 0.0f
                    : ((float) event.y() - this.thumbDragGrabOffset - trackTopY()) / travel;
            this.scrollY = clampScroll(t * maxScroll());
            // scrollY and the target move together, so the glide does not lag behind the drag.
            this.scrollTarget = this.scrollY;
            return true;
        }
        if (this.focusedChild != null) {
            return WLInput.mouseDragged(this.focusedChild, event, dragX, dragY);
        }
        return false;
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        // Any drag ends on release, before the event goes to the focused child.
        this.draggingThumb = false;
        if (this.focusedChild instanceof ClickInterceptor interceptor && interceptor.interceptRelease(event)) return true;
        if (this.focusedChild != null) {
            return WLInput.mouseReleased(this.focusedChild, event);
        }
        return false;
    }

    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        if (!isMouseOver(mouseX, mouseY)) return false;
        // Positive wheel values scroll up; the step adds to the target, so quick notches add up
        // before the glide catches up.
        this.scrollTarget = clampScroll(this.scrollTarget - (float) scrollY * WHEEL_STEP * uiScale());
        return true;
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // Keys and characters go only to the focused child; without one they are not handled.
        return this.focusedChild != null && WLInput.keyPressed(this.focusedChild, event);
    }

    @Override
    public boolean charTyped(CharacterEvent event) {
        return this.focusedChild != null && WLInput.charTyped(this.focusedChild, event);
    }
}
