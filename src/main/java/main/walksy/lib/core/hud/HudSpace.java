package main.walksy.lib.core.hud;

import main.walksy.lib.api.hud.HudElement;
import main.walksy.lib.api.hud.HudPlacement;
import main.walksy.lib.core.WalksyLib;
import main.walksy.lib.core.render.WLGraphics2D;

import net.minecraft.client.Minecraft;

/**
 * The live placement + scale for one {@link HudElement}. It stores where an element
 * sits as <em>anchor + sub-pixel offset</em>, not a fraction of the screen. As the window
 * resizes the element tracks its anchor, not where it was left. {@link #screenX}/{@link #screenY}
 * are the single entry points whether it's being edited or rendered.
 */
public final class HudSpace implements HudPlacement {

    /**
     * Not final: a space can be created unbound and given its id later through bind.
     */
    private String id;
    private final String name;
    private final HudElement element;

    // Placement is stored as an anchor (0=start, 0.5=centre, 1=end on each axis) plus a
    // sub-pixel screen-space offset from that anchor.
    private float anchorX = 0.5f, anchorY = 0.5f, offsetX, offsetY;
    /**
     * setScale and resize keep this within [MIN_SCALE, MAX_SCALE]. restore copies a captured value
     * as-is.
     */
    private float scale = 1f;

    /** Screen-space radius within which an offset locks onto its anchor. */
    private static final float SNAP = 2.5f;
    /**
     * While set, anchor and offset are stale and legacyX/legacyY hold screen fractions. Every
     * public read goes through resolveLegacy first.
     */
    private boolean legacy;
    private float legacyX, legacyY;

    private static final float MIN_SCALE = 0.25f;
    private static final float MAX_SCALE = 8f;

    /** A snapshot of where a space sits. */
    record State(float anchorX, float anchorY, float offsetX, float offsetY, float scale) {}

    /**
     * @param id The registered id, or {@code null} for an element not yet bound.
     */
    public HudSpace(String id, String name, HudElement element) {
        this.id = id;
        this.name = name;
        this.element = element;
        // Defaults are snapped like any other anchor, so isDefault can compare against the same
        // snapped value.
        this.anchorX = snapAnchor(element.defaultAnchorX());
        this.anchorY = snapAnchor(element.defaultAnchorY());
        this.offsetX = element.defaultOffsetX();
        this.offsetY = element.defaultOffsetY();
    }

    /** The stable id the layout stores under; {@code null} until bound. */
    @Override
    public String id() {
        return id;
    }

    /** Whether an id has been claimed for this element. */
    public boolean isBound() {
        return id != null;
    }

    /** Claims a stable id for this element. */
    void bind(String id) {
        this.id = id;
    }

    public String name() {
        return name;
    }

    /** Whether the element is currently visible. */
    @Override
    public boolean visible() {
        return element.visible();
    }

    /** The element backing this space — what it draws and how it sizes. */
    public HudElement element() {
        return element;
    }

    /** Clamps a screen x so this element stays on screen. */
    public float clampX(float screenX) {
        return onScreen(screenX, width(), screenWidth());
    }

    /** Clamps a screen y so this element stays on screen. */
    public float clampY(float screenY) {
        return onScreen(screenY, height(), screenHeight());
    }

    /**
     * Whether this element can overlap another on screen — only when <em>both</em> sides
     * allow overlap.
     */
    public boolean mayOverlap(HudSpace other) {
        return element.allowsOverlap() && other.element.allowsOverlap();
    }

    /**
     * Whether this element, were it at {@code x, y}, would overlap {@code other} within the
     * given {@code gap}.
     */
    public boolean overlapsAt(float x, float y, HudSpace other, float gap) {
        float otherX = other.screenX(), otherY = other.screenY();
        // Axis-aligned box test with this element's box grown by gap on every side. Strict
        // comparisons mean boxes that only touch don't clash at gap 0. With gap 2, a box ending at
        // x 50 clashes with one starting at 51.
        return x - gap < otherX + other.width() && otherX < x + width() + gap
                && y - gap < otherY + other.height() && otherY < y + height() + gap;
    }

    public float scale() {
        return scale;
    }

    /**
     * Sets the scale, quantized to the element's {@link HudElement#scaleStep()} when it has
     * one, and bounded to [0.25, 8].
     */
    public void setScale(float scale) {
        float step = element.scaleStep();
        float s = Math.max(MIN_SCALE, Math.min(MAX_SCALE, scale));
        // Round to the nearest step, never below one step and never past MAX_SCALE. With step 0.5,
        // 1.3 becomes 1.5 and 0.3 becomes 0.5.
        if (step > 0f) s = Math.min(MAX_SCALE, Math.max(step, Math.round(s / step) * step));
        this.scale = s;
        WalksyLib.getInstance().getHudSpaces().markDirty();
    }

    /**
     * Resizes this element to {@code scale}. A snapping element routes through
     * {@link #setScale}; a free-resizing one stores the clamped scale as-is.
     */
    public void resize(float scale) {
        if (element.snapScale()) {
            setScale(scale);
        } else {
            // No quantizing here, so a free resize can land on any value in range.
            this.scale = Math.max(MIN_SCALE, Math.min(MAX_SCALE, scale));
            WalksyLib.getInstance().getHudSpaces().markDirty();
        }
    }

    /** The anchor fraction, resolving a legacy placement to its anchor + offset form on first read. */
    public float anchorX() {
        resolveLegacy();
        return anchorX;
    }

    public float anchorY() {
        resolveLegacy();
        return anchorY;
    }

    /** The sub-pixel offset from the anchor, resolving a legacy placement on first read. */
    public float offsetX() {
        resolveLegacy();
        return offsetX;
    }

    public float offsetY() {
        resolveLegacy();
        return offsetY;
    }

    /** On if the element sits at its default anchor, offset, and scale. */
    public boolean isDefault() {
        resolveLegacy();
        // Exact float comparison works because stored anchors are snapped and reset writes the
        // defaults verbatim.
        return anchorX == snapAnchor(element.defaultAnchorX())
                && anchorY == snapAnchor(element.defaultAnchorY())
                && offsetX == element.defaultOffsetX()
                && offsetY == element.defaultOffsetY()
                && scale == 1f;
    }

    /** Resets to the element's default anchor, offset, and scale 1. */
    public void reset() {
        // Dropping legacy first discards a pending fraction save, so it can't be resolved later
        // over the defaults.
        legacy = false;
        legacyX = 0f;
        legacyY = 0f;
        anchorX = snapAnchor(element.defaultAnchorX());
        anchorY = snapAnchor(element.defaultAnchorY());
        offsetX = element.defaultOffsetX();
        offsetY = element.defaultOffsetY();
        scale = 1f;
        WalksyLib.getInstance().getHudSpaces().markDirty();
    }

    /** Places by anchor + offset — clears any legacy state. */
    void setAnchored(float anchorX, float anchorY, float offsetX, float offsetY) {
        this.legacy = false;
        this.anchorX = snapAnchor(anchorX);
        this.anchorY = snapAnchor(anchorY);
        this.offsetX = offsetX;
        this.offsetY = offsetY;
    }

    /** Holds a fraction-based save, resolved against the real screen on first read. */
    void setLegacyFraction(float x, float y) {
        this.legacy = true;
        this.legacyX = x;
        this.legacyY = y;
    }

    /** On while this carries an unresolved fraction placement awaiting the first read. */
    boolean isLegacy() {
        return legacy;
    }

    /** The unresolved fraction-save coordinates. */
    float legacyX() {
        return legacyX;
    }

    float legacyY() {
        return legacyY;
    }

    /** Captures the current placement and scale. */
    State state() {
        resolveLegacy();
        return new State(anchorX, anchorY, offsetX, offsetY, scale);
    }

    /** Restores a previously captured placement and scale. */
    void restore(State state) {
        // Any pending fraction save is discarded. The snapshot is taken as already resolved.
        legacy = false;
        anchorX = state.anchorX();
        anchorY = state.anchorY();
        offsetX = state.offsetX();
        offsetY = state.offsetY();
        scale = state.scale();
        WalksyLib.getInstance().getHudSpaces().markDirty();
    }

    /** Resolves a fraction-based placement against the real screen, via the offset math, on first read. */
    private void resolveLegacy() {
        if (!legacy) return;
        float availW = screenWidth();
        float availH = screenHeight();
        // Not laid out yet — hold the fraction until a real screen arrives.
        if (availW <= 1 || availH <= 1) return;
        legacy = false;
        // The fraction is the top-left as a share of the screen. 0.25 on a 400-wide screen places
        // x at 100. It is then re-expressed as anchor + offset and marked dirty so the resolved
        // form gets saved.
        setScreenPosition(legacyX * availW, legacyY * availH);
    }

    /** The element's on-screen x, clamped to the usable area, from anchor + offset. */
    @Override
    public float screenX() {
        resolveLegacy();
        float availW = screenWidth();
        float w = width();
        // Clamped on every read, so an offset kept from a larger screen never pushes the element
        // off a smaller one. The stored offset itself is left untouched.
        return onScreen(anchoredX(availW, w) + offsetX, w, availW);
    }

    /** The element's on-screen y, clamped to the usable area, from anchor + offset. */
    @Override
    public float screenY() {
        resolveLegacy();
        float availH = screenHeight();
        float h = height();
        return onScreen(anchoredY(availH, h) + offsetY, h, availH);
    }

    /** Where the anchored edge sits before the offset is applied — the floored anchor travel. */
    private float anchoredX(float availW, float w) {
        // Travel is the room left beside the element, floored to a whole pixel. Anchor 0.5 on a
        // 427 screen with a 100 element gives floor(163.5) = 163.
        return (float) Math.floor(anchorX * (availW - w));
    }

    private float anchoredY(float availH, float h) {
        return (float) Math.floor(anchorY * (availH - h));
    }

    @Override
    public float width() {
        // Never below 1, so clamping and anchor picking never see a zero or negative size.
        return Math.max(1f, element.width(scale));
    }

    @Override
    public float height() {
        return Math.max(1f, element.height(scale));
    }

    /** The GUI-scaled screen width — the edge a position is clamped between. */
    private static float screenWidth() {
        // At least 1, so a window not yet sized still yields a non-zero width.
        return Math.max(1, Minecraft.getInstance().getWindow().getGuiScaledWidth());
    }

    /** The GUI-scaled screen height — the edge a position is clamped between. */
    private static float screenHeight() {
        return Math.max(1, Minecraft.getInstance().getWindow().getGuiScaledHeight());
    }

    /** Places the element's screen top-left at {@code x, y}, re-expressed as anchor + offset. */
    public void setScreenPosition(float x, float y) {
        legacy = false;
        float availW = screenWidth();
        float availH = screenHeight();
        float w = width();
        float h = height();
        // Clamp before picking the anchor, so the anchor and offset describe the position that
        // will actually be drawn.
        x = onScreen(x, w, availW);
        y = onScreen(y, h, availH);

        anchorX = pickAnchor(x, w, availW);
        anchorY = pickAnchor(y, h, availH);
        // Round the offset to a half pixel, then lock it to the anchor when close enough.
        offsetX = snapToAnchor(subPixel(x - anchoredX(availW, w)));
        offsetY = snapToAnchor(subPixel(y - anchoredY(availH, h)));
        WalksyLib.getInstance().getHudSpaces().markDirty();
    }

    /** Locks the offset to a zero-offset anchor when within {@link #SNAP} of it — the magnetic stop. */
    private static float snapToAnchor(float offset) {
        return Math.abs(offset) <= SNAP ? 0f : offset;
    }

    /** Rounds to the nearest half-pixel. */
    private static float subPixel(float offset) {
        return Math.round(offset * 2f) / 2f;
    }

    /** On while the horizontal offset is locked to its anchor. */
    public boolean isOnAnchorX() {
        resolveLegacy();
        // Exact zero is reliable because snapToAnchor writes 0f rather than a near-zero value.
        return offsetX == 0f;
    }

    public boolean isOnAnchorY() {
        resolveLegacy();
        return offsetY == 0f;
    }

    /** Nudges the offset by a sub-pixel amount, keeping the element on screen. */
    public void nudge(float dx, float dy) {
        resolveLegacy();
        float availW = screenWidth();
        float availH = screenHeight();
        float w = width();
        float h = height();
        float x = onScreen(anchoredX(availW, w) + offsetX + dx, w, availW);
        float y = onScreen(anchoredY(availH, h) + offsetY + dy, h, availH);
        // Unlike setScreenPosition, a nudge never re-picks the anchor or snaps to it, so small
        // steps off the anchor are kept. The result is still rounded to a half pixel.
        offsetX = subPixel(x - anchoredX(availW, w));
        offsetY = subPixel(y - anchoredY(availH, h));
        WalksyLib.getInstance().getHudSpaces().markDirty();
    }

    /** Anchors an axis to the end the position sits nearest — start, end, or centre. */
    private static float pickAnchor(float pos, float size, float availSize) {
        // Ties favour centre, then start. On a 400 screen, a 100 element at 140 is 140 from start,
        // 160 from end and 10 from centre, so it anchors at 0.5.
        float fromStart = Math.abs(pos);
        float fromEnd = Math.abs(availSize - size - pos);
        float fromCentre = Math.abs(pos + size / 2f - availSize / 2f);

        if (fromCentre <= fromStart && fromCentre <= fromEnd) return 0.5f;
        return fromStart <= fromEnd ? 0f : 1f;
    }

    private static float onScreen(float pos, float size, float availSize) {
        // Clamps pos into [0, slack]. When the element is larger than the screen, slack is
        // negative and the range flips to [slack, 0]. On a 200 screen, size 50 allows 0 to 150 and
        // size 250 allows -50 to 0.
        float slack = availSize - size;

        return Math.max(Math.min(0f, slack), Math.min(Math.max(0f, slack), pos));
    }

    /** Snaps an anchor to start, centre, or end. */
    private static float snapAnchor(float a) {
        // Anything up to 0.25 is start and anything from 0.75 is end, so 0.3 becomes 0.5 and 0.8
        // becomes 1.
        if (a <= 0.25f) return 0f;
        if (a >= 0.75f) return 1f;
        return 0.5f;
    }

    /** Draws the element at its scale and screen position. */
    public void render(WLGraphics2D graphics, boolean editing) {
        element.render(graphics, screenX(), screenY(), scale, editing);
    }

}
