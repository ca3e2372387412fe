package main.walksy.lib.core.gui.widget.options.category;

import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

import main.walksy.lib.api.config.option.Category;
import main.walksy.lib.core.gui.WLScreen;
import main.walksy.lib.core.gui.modal.PopoverHost;
import main.walksy.lib.core.gui.style.Theme;
import main.walksy.lib.core.gui.style.Type;
import main.walksy.lib.core.gui.style.UiStyle;
import main.walksy.lib.core.gui.widget.SearchBar;
import main.walksy.lib.core.gui.widget.WLWidget;
import main.walksy.lib.core.gui.widget.options.control.LiquidKnob;
import main.walksy.lib.core.render.Cursors;
import main.walksy.lib.core.render.TextQueueMark;
import main.walksy.lib.core.render.WLGraphics2D;
import main.walksy.lib.core.render.WLRenderSystem;
import main.walksy.lib.core.render.font.Fonts;
import main.walksy.lib.core.render.glass.api.GlassStyle;
import main.walksy.lib.core.utils.ColorUtils;
import main.walksy.lib.core.utils.MathUtils;

import net.minecraft.client.input.MouseButtonEvent;

/**
 * The category selector bar — a glass blob with the category names inside that slides
 * under the cursor while dragging and comes to rest over the selected name.
 */
public class CategoryTabBar extends WLWidget {

    static final float SMALL_SURFACE_INNER_SHADOW = 1f;

    // Colours/outline width are read from the theme on every call.
    private static int LABEL_COLOR() { return Theme.get().label(); }
    private static float BLOB_OUTLINE_WIDTH() { return Theme.get().outlineWidth() * 0.5f; }

    public static final int BAR_LAYER = 19;
    /** The slim bar height. */
    public static final int HEIGHT = 26;
    /** The blob draws one layer above the bar. */
    private static final int HIGHLIGHT_LAYER = 20;

    private static final float TEXT_SIZE = Type.SUBHEADLINE.size();
    private static final float SEGMENT_PADDING_X = 14f;
    private static final float OUTER_PADDING_X = 6f;

    /** Inset of the blob from its segment at rest. */
    private static final float HIGHLIGHT_INSET = 3f;
    /** Inset of the blob from its segment at full size (negative: it grows past the segment). */
    private static final float GLASS_INSET = -6.5f;
    /** Click-glow climb speed (per second). */
    private static final float CLICK_GLOW_RISE_SPEED = 50f;
    /** Glow fade once the press is gone (per second). */
    private static final float CLICK_GLOW_DECAY_SPEED = 10f;
    private static final float TAP_SIZE_AMOUNT = 0.35f; // size reached by a short tap
    private static final float HOLD_GROW_TIME = 0.25f; // the blob eases its full grow in over this time
    /** The press is treated as complete once both the glow and the grow are within this fraction. */
    private static final float COMPLETE_THRESHOLD = 0.99f;
    private static final float BAR_HOVER_SPEED = 14f;

    private static final float BAR_HOVER_POP = 0f;
    /** The blob's width glides over category switches at this speed (per second). */
    private static final float WIDTH_LERP_SPEED = 10f;

    private static final float MOULD_BULGE = 0f;
    private static final float MOULD_SMOOTHING = 0.006f;

    // === Blob-follower spring ===
    private static final float FOLLOW_STIFFNESS = 260f;
    private static final float FOLLOW_DAMPING = 32.2f;

    /** How far the blob may overshoot an edge of the bar (scaled by the UI scale). */
    private static final float EDGE_OVERFLOW_ALLOWANCE = 4f;

    /** The velocity estimate refreshes over this much time (seconds). */
    private static final float VELOCITY_SAMPLE_WINDOW = 0.03f;
    private static final float VELOCITY_SMOOTH_SPEED = 14f;

    // Dragging velocity stretches the blob's width.
    private static final float STRETCH_STIFFNESS = 90f;
    private static final float STRETCH_DAMPING = 19f;
    private static final float STRETCH_DEAD_SPEED = 80f;
    private static final float STRETCH_REF_SPEED = 900f;
    private static final float MAX_STRETCH = 4f;
    private static final float STRETCH_OVERSHOOT_CAP = 6f;
    private static final float MIN_HEIGHT_SCALE = 0.85f;

    // Past the bar's border the glass keeps stretching towards the cursor, saturating.
    private static final float EDGE_STRETCH_MAX = 10f;
    private static final float EDGE_STRETCH_REACH = 40f;
    private static final float EDGE_STRETCH_SPEED = 18f;

    /** The blob shrinks by this fraction while dragged fast. */
    private static final float DRAG_SHRINK = 0.35f;
    private static final float DRAG_SHRINK_SPEED = 5f;

    private static final float SIZE_RISE_SPEED = 16f;

    /** The blob's height relative to the bar's inset height. */
    private static final float BLOB_HEIGHT_SCALE = 0.9f;
    private static final float BLOB_BEVEL = 5.6f;
    private static final float BLOB_TEXT_WARP = 0.5f;
    private static final float BLOB_LENS_BAND = 9f;
    private static final float BLOB_LENS_FACTOR = 2.1f;
    private static final float BLOB_LENS_SHIFT = 2f;
    /** Cap height of the label font as a fraction of its size, used to centre the names. */
    private static final float CAP_HEIGHT_RATIO = 0.59043f;
    private static final float EDGE_BOUNCE_KICK_PER_VELOCITY = 0.000f;
    /** The edge bounce only fires above this speed. */
    private static final float EDGE_BOUNCE_MIN_SPEED = 250f;
    /** Stopping to a crawl from above this speed kicks the stretch spring. Fires on the speed drop. */
    private static final float STOP_VELOCITY_THRESHOLD = 550f;
    private static final float STOP_DECEL_RATIO = 0.2f;
    private static final float STOP_BOUNCE_KICK = 0.000f;

    private final List<Category> categories;
    private final Consumer<Category> onSelect;
    private final Supplier<Category> selectedSupplier;
    /** When set, the selected label is drawn in the accent colour. */
    private boolean solidAccent;
    /** The bar scales with the GUI scale (the category names included). */
    private final float uiScale;
    private final GlassStyle barStyle;
    private final GlassStyle mouldStyle;
    private final GlassStyle restStyle;
    private final GlassStyle hoverStyle;

    /** Per-category x offsets and widths, in window pixels. */
    private final float[] segmentX;
    private final float[] segmentW;

    // Blob-follower spring state.
    private Spring1D followerX;
    private Spring1D stretchSpring;
    private boolean pressed;
    private float prevMouseX;
    private boolean mouseTracked;
    /** Velocity estimate (px/s, sign = drag direction), refreshed once per sample window. */
    private float velocityWindowTime;
    private float velocityWindowDelta;
    private float sampleVelocity;

    private float velocitySmoothed;
    private float prevEdgeOverflow;

    /** 0..1 click glow. */
    private float clickGlow;
    /** 0..1 blend from the rest style to the hover style; equals {@code clickGlow}. */
    private float materialAmount;
    /** Set while dragging; clears once glow and size have reached their targets after release. */
    private boolean completing;

    /** Size earned by the current press, grown over {@code HOLD_GROW_TIME}. */
    private float earnedSize;
    /** Seconds the current press has been held. */
    private float pressHoldTime;
    private float sizeAmount;
    private float smoothedBaseW;
    private float barHoverAnim;
    private int prevSelected = Integer.MIN_VALUE;
    /** When set, every segment gets an equal share and the bar takes this fixed width. */
    private int fixedWidth = -1;
    /** 0..1 shrink while dragging fast. */
    private float dragShrink;
    /** Signed extra width while the cursor is dragged past the bar's edge. */
    private float edgeStretch;
    private final PopoverHost activePopover;

    /** Damped spring; stiffness and damping are passed per call. */
    private static final class Spring1D {
        float value;
        float velocity;

        Spring1D(float initial) {
            this.value = initial;
        }

        private static final float MAX_STEP = 1f / 240f;

        /** Advances by {@code dt}, internally sub-stepped so it stays stable at any frame delta. */
        void step(float target, float stiffness, float damping, float dt) {
            // The retro check comes before the dt guard, so the value snaps to the target even on
            // a zero-length frame.
            if (UiStyle.minecraft()) {
                // Retro look: no inertia — the blob tracks the cursor directly.
                this.value = target;
                this.velocity = 0f;
                return;
            }
            // A zero or negative delta leaves both value and velocity untouched.
            if (dt <= 0) return;
            // Sub-steps are never longer than 1/240 s. For example, dt = 0.05 gives 12 steps of
            // about 0.0042 s each, which keeps a stiff spring from blowing up on a long frame.
            int steps = (int) Math.ceil(dt / MAX_STEP);
            float h = dt / steps;
            for (int i = 0; i < steps; i++) {
                // Semi-implicit Euler: velocity is updated first, then value moves by the new
                // velocity.
                float accel = (target - value) * stiffness - velocity * damping;
                velocity += accel * h;
                value += velocity * h;
            }
        }
    }

    /** The glass style of the bar itself. */
    public static GlassStyle barStyle() {
        return LiquidKnob.bevelKnobStyle(BAR_LAYER)
                .refractionReach(0.30f)
                .lensFold(1.0f)
                .refractionDispersion(0f)
                .softLens(true)
                .bakesText(false)
                .labelled();
    }

    public CategoryTabBar(List<Category> categories, Consumer<Category> onSelect,
                          Supplier<Category> selectedSupplier, PopoverHost activePopover,
                          int x, int y, int height) {
        // Width is computed by layoutSegments().
        super(x, y, 1, height);
        this.categories = categories;
        this.onSelect = onSelect;
        this.selectedSupplier = selectedSupplier;
        this.activePopover = activePopover;
        this.uiScale = WLScreen.uiScaleFactor();
        this.barStyle = barStyle();
        this.mouldStyle = barStyle.copy()
                .smoothing(MOULD_SMOOTHING);
        // The blob at rest: a flat tinted fill with every optical effect off.
        this.restStyle = new GlassStyle()
                .blurRadius(0)
                .refractionStrength(0.0f).refractionThickness(0.0f).refractionFactor(1.0f).refractionDispersion(0.0f)
                .shadow(0, 0, 0.0f, 0.0f).shadowColor(Theme.get().shadowColor(), 0.0f)
                .bevel(0f)
                .lensFold(0f)
                .layer(HIGHLIGHT_LAYER)
                .tint(Theme.get().fillColor(), Theme.get().fillSecondary())
                .opacity(1.0f)
                .refractionStrength(0.0f)
                .fresnelRange(0.0f).fresnelHardness(0.0f).fresnelFactor(0.0f)
                .glareRange(0.0f).glareHardness(0.0f).glareFactor(0.0f).brightEdge(0f).edgeDarken(Theme.get().edgeDarkenColor(), 0.f)
                .rimLight(Theme.get().rimLightColor(), 0.0f).innerShadow(0.0f).outline(BLOB_OUTLINE_WIDTH(), Theme.get().shadowColor(), 0.0f);
        // The blob while pressed: a lensed glass drop.
        this.hoverStyle = SearchBar.barStyle(HIGHLIGHT_LAYER)
                .bevel(BLOB_BEVEL)
                .refractionStrength(1.0f)
                .refractionThickness(BLOB_LENS_BAND)
                .refractionFactor(BLOB_LENS_FACTOR)
                .refractionDispersion(0f)
                .refractionReach(0f)
                .refractionShift(BLOB_LENS_SHIFT);

        // The arrays are sized once from the category list, and layout fills one entry per
        // category.
        this.segmentX = new float[categories.size()];
        this.segmentW = new float[categories.size()];
        layoutSegments();
    }

    /** Fixed-width mode: the bar spans exactly {@code width} px with
     *  every segment equal width. */
    public CategoryTabBar fixedWidth(int width) {
        this.fixedWidth = width;
        layoutSegments();
        return this;
    }

    /** Moves the bar and blob onto the given layers while keeping their default appearance. */
    public CategoryTabBar layers(int barLayer) {
        barStyle.layer(barLayer).appearanceAs(BAR_LAYER);
        mouldStyle.layer(barLayer).appearanceAs(BAR_LAYER);
        // The blob layers stay exactly one above the bar.
        restStyle.layer(barLayer + 1).appearanceAs(HIGHLIGHT_LAYER);
        hoverStyle.layer(barLayer + 1).appearanceAs(HIGHLIGHT_LAYER);
        return this;
    }

    /** When enabled, the selected category's name is drawn in the accent colour. */
    public CategoryTabBar solidAccent(boolean value) {
        this.solidAccent = value;
        return this;
    }

    /** Draws the bar's category names as ordinary inline text, without an early-text mark. */
    public void extractInlineLabels(WLGraphics2D graphics) {
        float alpha = Math.max(0f, Math.min(1f, getAlpha()));
        // A fully faded bar draws nothing.
        if (alpha <= 0.001f) return;
        extractLabels(graphics, alpha);
    }

    /** Moves the bar, re-laying out the segments. A no-op when the position is unchanged. */
    public void place(int x, int y) {
        if (getX() == x && getY() == y) return;
        setX(x);
        setY(y);
        // Segment positions are absolute window coordinates, so every move needs a re-layout.
        layoutSegments();
    }

    /** Whether this bar was built for the same categories, bounds and current GUI scale. */
    public boolean matches(List<Category> categories, int x, int y, int height) {
        // The UI scale is captured at construction, so a GUI scale change reports a mismatch and
        // the bar must be rebuilt.
        return this.categories.equals(categories)
                && getX() == x && getY() == y && getHeight() == height
                && uiScale == WLScreen.uiScaleFactor();
    }

    /** Natural width for a set of categories — computed from the same font and padding
     *  constants the widget itself lays out with. */
    public static float measureWidth(List<Category> categories) {
        float uiScale = WLScreen.uiScaleFactor();
        float size = TEXT_SIZE * uiScale;
        float total = OUTER_PADDING_X * uiScale * 2;
        // Mirrors the natural-width branch of layoutSegments but is not rounded.
        for (Category category : categories) {
            total += Fonts.SFPRO_DISPLAY_MEDIUM.width(category.name(), size) + SEGMENT_PADDING_X * 2 * uiScale;
        }
        return total;
    }

    private void layoutSegments() {
        // Equal shares ignore text widths. For example, fixedWidth 300 at uiScale 1 with 3
        // categories gives (300 - 12) / 3 = 96 px each.
        if (fixedWidth > 0 && !categories.isEmpty()) {
            float pad = OUTER_PADDING_X * uiScale;
            float segW = (fixedWidth - pad * 2f) / categories.size();
            for (int i = 0; i < categories.size(); i++) {
                segmentX[i] = getX() + pad + segW * i;
                segmentW[i] = segW;
            }
            setWidth(fixedWidth);
            return;
        }
        float size = TEXT_SIZE * uiScale;
        float cursor = getX() + OUTER_PADDING_X * uiScale;
        // Segments sit edge to edge from the left padding, each being its text width plus padding
        // on both sides.
        for (int i = 0; i < categories.size(); i++) {
            float textWidth = Fonts.SFPRO_DISPLAY_MEDIUM.width(categories.get(i).name(), size);
            float segW = textWidth + SEGMENT_PADDING_X * 2 * uiScale;
            segmentX[i] = cursor;
            segmentW[i] = segW;
            cursor += segW;
        }
        cursor += OUTER_PADDING_X * uiScale;
        // Rounded to whole pixels, so getWidth() can differ from measureWidth() by a fraction.
        setWidth(Math.round(cursor - getX()));
    }

    private int selectedIndex() {
        Category selected = selectedSupplier == null ? null : selectedSupplier.get();
        // Returns -1 when the supplier is absent or the selection is not one of the listed
        // categories.
        return categories.indexOf(selected);
    }

    /** Segment under the cursor, or -1. */
    private int segmentAt(double mouseX, double mouseY) {
        if (!isMouseOver(mouseX, mouseY)) return -1;
        for (int i = 0; i < segmentX.length; i++) {
            // Ranges are half-open, so a shared boundary pixel belongs to the right-hand segment.
            if (mouseX >= segmentX[i] && mouseX < segmentX[i] + segmentW[i]) return i;
        }
        return -1;
    }

    /** Index of the segment whose centre is closest to {@code mouseX}. */
    private int nearestSegmentIndex(double mouseX) {
        int best = 0;
        float bestDist = Float.MAX_VALUE;
        for (int i = 0; i < segmentX.length; i++) {
            float center = segmentX[i] + segmentW[i] / 2f;
            float dist = Math.abs((float) mouseX - center);
            // Strict comparison: on a tie the lower index wins.
            if (dist < bestDist) {
                bestDist = dist;
                best = i;
            }
        }
        return best;
    }

    @Override
    protected void extract(WLGraphics2D graphics, int mouseX, int mouseY, float partialTick) {
        float dt = WLRenderSystem.frameDeltaSeconds();
        // A bad or negative frame delta is treated as no time passing, so springs and approaches
        // hold still.
        if (!Float.isFinite(dt) || dt < 0) dt = 0;
        float alpha = Math.max(0f, Math.min(1f, getAlpha()));
        if (alpha <= 0.001f) return;

        boolean blockedByPopover = activePopover != null && activePopover.containsPoint(mouseX, mouseY);
        WLRenderSystem.cursors().requestIf(
                !blockedByPopover && segmentAt(mouseX, mouseY) >= 0,
                Cursors.Cursor.POINTER);

        // A held press keeps the bar in its hover state even after the cursor leaves it.
        boolean overBar = pressed || (!blockedByPopover && isMouseOver(mouseX, mouseY));
        barHoverAnim = MathUtils.approach(barHoverAnim, overBar ? 1f : 0f, BAR_HOVER_SPEED, dt);

        float barPop = BAR_HOVER_POP * barHoverAnim * uiScale;
        graphics.glass()
                .dimensions(getX() - barPop, getY() - barPop,
                        getWidth() + barPop * 2, getHeight() + barPop * 2)
                .cornerRadius(getHeight() / 2f + barPop)
                .style(barStyle
                        .scaled(uiScale)
                        .refractionThickness(GlassStyle.centreLensBand(graphics.pose(),
                                getHeight() + barPop * 2, 1.53f * barHoverAnim))
                        .opacity(alpha))
                .hover(barHoverAnim)
                .extract();

        // On the first frame there is no previous position, so the delta is 0 rather than a jump
        // from 0.
        float mouseDelta = mouseTracked ? (mouseX - prevMouseX) : 0f;
        prevMouseX = mouseX;
        mouseTracked = true;
        // In the retro style a press never counts as a drag, so the blob stays on the selection
        // and the choice happens on release.
        boolean dragging = pressed && !UiStyle.minecraft();

        velocityWindowTime += dt;
        velocityWindowDelta += mouseDelta;
        float stopKick = 0f;
        // Speed is re-estimated once at least 0.03 s has accumulated. For example, 30 px over
        // 0.033 s gives about 909 px/s.
        if (velocityWindowTime >= VELOCITY_SAMPLE_WINDOW) {
            float newSample = velocityWindowDelta / velocityWindowTime;
            // Compares the previous sample with the new one, so a stop is detected on the window
            // where speed falls below a fifth of a fast drag.
            boolean suddenStop = dragging
                    && Math.abs(sampleVelocity) > STOP_VELOCITY_THRESHOLD * uiScale
                    && Math.abs(newSample) < Math.abs(sampleVelocity) * STOP_DECEL_RATIO;
            if (suddenStop) stopKick = Math.abs(sampleVelocity) * STOP_BOUNCE_KICK;
            sampleVelocity = newSample;
            velocityWindowTime = 0f;
            velocityWindowDelta = 0f;
        }
        velocitySmoothed = MathUtils.approach(velocitySmoothed, dragging ? sampleVelocity : 0, VELOCITY_SMOOTH_SPEED, dt);

        int selected = selectedIndex();
        prevSelected = selected;
        // While dragging the blob follows the cursor; otherwise it rests over the selected category.
        int target = dragging ? nearestSegmentIndex(mouseX) : selected;

        // With no drag and a selection that isn't in the list, the target is -1 and no blob is
        // drawn.
        if (target >= 0) {
            float segCenter = segmentX[target] + segmentW[target] / 2f;
            // While dragging, the blob centre follows the cursor but is clamped to the bar's
            // horizontal span.
            float desiredCenter = dragging
                    ? Math.max(getX(), Math.min(getX() + getWidth(), mouseX))
                    : segCenter;
            // Created on the first frame with a valid target, so the blob starts in place instead
            // of sliding in from 0.
            if (followerX == null) {
                followerX = new Spring1D(desiredCenter);
                stretchSpring = new Spring1D(0f);
                smoothedBaseW = segmentW[target];
            }
            followerX.step(desiredCenter, FOLLOW_STIFFNESS, FOLLOW_DAMPING, dt);
            if (dragging) {
                completing = true;
            }

            float glassTarget = (dragging || completing) ? 1f : 0f;
            // The glow rises five times faster than it fades.
            float glowSpeed = glassTarget > clickGlow ? CLICK_GLOW_RISE_SPEED : CLICK_GLOW_DECAY_SPEED;
            clickGlow = MathUtils.approach(clickGlow, glassTarget, glowSpeed, dt);
            materialAmount = clickGlow;

            pressHoldTime = dragging ? pressHoldTime + dt : 0f;
            if (dragging) {
                float holdT = Math.min(1f, pressHoldTime / HOLD_GROW_TIME);
                // A tap starts at 0.35, and holding for 0.25 s reaches 1. For example, 0.125 s
                // held gives 0.35 + 0.65 * 0.5 = 0.675.
                earnedSize = TAP_SIZE_AMOUNT + (1f - TAP_SIZE_AMOUNT) * holdT;
            }
            // Size stays at its earned value until completing clears, then falls to 0.
            float sizeTarget = (dragging || completing) ? earnedSize : 0f;
            // Growth uses the faster size speed (16); shrinking uses the width glide speed (10).
            float sizeSpeed = sizeTarget > sizeAmount ? SIZE_RISE_SPEED : WIDTH_LERP_SPEED;
            sizeAmount = MathUtils.approach(sizeAmount, sizeTarget, sizeSpeed, dt);
            // Completion is measured against earnedSize, which keeps its last value after release.
            // A short tap therefore completes near 0.35, not at full size.
            if (completing && !dragging && clickGlow >= COMPLETE_THRESHOLD && sizeAmount >= earnedSize * COMPLETE_THRESHOLD) {
                completing = false;
            }
            // Minecraft look: snap, don't glide.
            smoothedBaseW = UiStyle.minecraft() ? segmentW[target]
                    : MathUtils.approach(smoothedBaseW, segmentW[target], WIDTH_LERP_SPEED, dt);
            if (stopKick > 0f) stretchSpring.velocity += stopKick;

            // When not dragging, the follower's own velocity drives the stretch, so the blob also
            // stretches while gliding between categories.
            float speed = dragging ? Math.abs(velocitySmoothed) : Math.abs(followerX.velocity);
            // Speeds below 80 px/s (scaled) give no stretch. For example, at uiScale 1 a speed of
            // 980 gives fast = 1.
            float fast = Math.max(0f, speed - STRETCH_DEAD_SPEED * uiScale)
                    / (STRETCH_REF_SPEED * uiScale);
            // fast / (1 + fast) saturates below 1, so the target stays under MAX_STRETCH. For
            // example, fast = 1 gives 2 px at uiScale 1.
            float targetStretch = MAX_STRETCH * uiScale * (fast / (1f + fast));
            stretchSpring.step(targetStretch, STRETCH_STIFFNESS, STRETCH_DAMPING, dt);
            // A non-finite spring is reset; otherwise only an upper cap applies, and negative
            // values are cut off when the width is built.
            if (!Float.isFinite(stretchSpring.value)) {
                stretchSpring.value = 0f;
                stretchSpring.velocity = 0f;
            } else {
                stretchSpring.value = Math.min(stretchSpring.value, STRETCH_OVERSHOOT_CAP * uiScale);
            }
            float shrinkTarget = dragging ? fast / (1f + fast) : 0f;
            dragShrink = MathUtils.approach(dragShrink, shrinkTarget, DRAG_SHRINK_SPEED, dt);
            // Fast drags shrink the displayed size by up to 35 %.
            float shownSize = sizeAmount * (1f - DRAG_SHRINK * dragShrink);
            // Inset goes from HIGHLIGHT_INSET at rest to GLASS_INSET at full size.
            float inset = (HIGHLIGHT_INSET + (GLASS_INSET - HIGHLIGHT_INSET) * shownSize) * uiScale;
            float baseW = smoothedBaseW - inset * 2f;
            float baseH = (getHeight() - inset * 2f) * BLOB_HEIGHT_SCALE;
            float stretch = Math.max(0f, stretchSpring.value);
            float pastLeft = dragging ? Math.max(0f, getX() - mouseX) : 0f;
            float pastRight = dragging ? Math.max(0f, mouseX - (getX() + getWidth())) : 0f;
            // Signed distance past the bar: positive on the right, negative on the left, 0 inside.
            float past = pastRight > 0f ? pastRight : -pastLeft;
            float pull = Math.abs(past) / (EDGE_STRETCH_REACH * uiScale);
            // This saturates towards 10 px. For example, 40 px past the edge gives pull = 1, which
            // gives 5 px.
            float edgeTarget = Math.signum(past) * EDGE_STRETCH_MAX * uiScale * (pull / (1f + pull));
            edgeStretch = MathUtils.approach(edgeStretch, edgeTarget, EDGE_STRETCH_SPEED, dt);
            float w = baseW + stretch + Math.abs(edgeStretch);
            // A stretched blob gets flatter, down to MIN_HEIGHT_SCALE.
            float heightScale = Math.max(MIN_HEIGHT_SCALE, baseW / w);
            float h = baseH * heightScale;
            float cx = followerX.value;
            float cy = getY() + getHeight() / 2f;
            float x0 = cx - w / 2f;
            float y0 = cy - h / 2f;
            float overflow = EDGE_OVERFLOW_ALLOWANCE * uiScale;
            // The allowed range widens only on the side the edge stretch points to.
            float barLeft = getX() - overflow - Math.max(0f, -edgeStretch);
            float barRight = getX() + getWidth() + overflow + Math.max(0f, edgeStretch);
            float edgeOverflowAmt = Math.max(0f, barLeft - x0) + Math.max(0f, x0 - (barRight - w));
            // Fires only on the frame the blob first crosses an edge, not on every frame it stays
            // past it.
            if (edgeOverflowAmt > 0.01f && prevEdgeOverflow <= 0.01f) {
                float excessSpeed = Math.abs(velocitySmoothed) - EDGE_BOUNCE_MIN_SPEED * uiScale;
                if (excessSpeed > 0) {
                    stretchSpring.velocity += excessSpeed * EDGE_BOUNCE_KICK_PER_VELOCITY;
                }
            }
            prevEdgeOverflow = edgeOverflowAmt;
            // If the blob is wider than the allowed range, the max is applied last, so it pins to
            // barLeft.
            x0 = Math.max(barLeft, Math.min(x0, barRight - w));

            GlassStyle blended = GlassStyle.lerp(restStyle, hoverStyle, materialAmount);
            // Reach, shift and bevel only fade in over the last part of the glow.
            float reachGateStart = 0.85f;
            // Below 0.85 the ease is 0; for example, a glow of 0.925 gives 0.5.
            float reachEase = materialAmount <= reachGateStart ? 0f
                    : (materialAmount - reachGateStart) / (1f - reachGateStart);
            blended.refractionReach(hoverStyle.getRefractionReach() * reachEase);
            blended.refractionShift(hoverStyle.getRefractionShift() * reachEase);
            // The lens strength follows the blob's size cubed.
            float lensEase = sizeAmount * sizeAmount * sizeAmount;
            blended.refractionStrength(hoverStyle.getRefStrength() * lensEase);
            blended.refractionFactor(1f + (hoverStyle.getRefFactor() - 1f) * lensEase);
            blended.refractionDispersion(hoverStyle.getRefDispersion() * lensEase);
            blended.textRefract(dragging ? 1f : 0f);
            blended.holdText(true);
            blended.textWarp(BLOB_TEXT_WARP * lensEase);
            blended.textTint(Theme.get().accentRgb(), 1f);
            blended = blended.scaled(uiScale)
                    .opacity(blended.getOpacity() * alpha);
            // Set after scaled(), so the UI scale is applied here by hand.
            blended.refractionThickness(hoverStyle.getRefThickness() * uiScale * lensEase);
            blended.bevel(hoverStyle.getBevelHeight() * uiScale * reachEase);

            float bulge = mouldBulgePx();
            if (bulge > 0.01f) {
                float mh = getHeight() + bulge * 2f;
                graphics.glass()
                        .dimensions(x0, cy - mh / 2f, w, mh)
                        .cornerRadius(mh / 2f)
                        .style(mouldStyle.scaled(uiScale).opacity(alpha))
                        .hover(barHoverAnim)
                        .extract();
            }

            graphics.glass()
                    .dimensions(x0, y0, w, h)
                    .cornerRadius(h / 2f)
                    .style(blended)
                    .extract();
        }

    }

    /** Draws the category names and registers them as early text. */
    public void extractEarlyText(WLGraphics2D graphics) {
        float alpha = Math.max(0f, Math.min(1f, getAlpha()));
        if (alpha <= 0.001f) return;
        // The mark is taken before the labels are queued, so only the label text is flagged as
        // early.
        TextQueueMark mark = WLRenderSystem.textMark();
        extractLabels(graphics, alpha);
        WLRenderSystem.markEarlyText(mark);
    }

    /** The category names themselves, shared by {@link #extractEarlyText} and
     *  {@link #extractInlineLabels}. */
    private void extractLabels(WLGraphics2D graphics, float alpha) {
        float size = TEXT_SIZE * uiScale;
        float capHeight = size * CAP_HEIGHT_RATIO;
        float centerY = getY() + getHeight() / 2f;
        // Puts the baseline half a cap height below the centre so capital letters sit vertically
        // centred.
        float top = Fonts.SFPRO_DISPLAY_MEDIUM.topForBaseline(centerY + capHeight * 0.5f, size);
        int selected = solidAccent ? selectedIndex() : -1;
        for (int i = 0; i < categories.size(); i++) {
            String name = categories.get(i).name();
            float textWidth = Fonts.SFPRO_DISPLAY_MEDIUM.width(name, size);
            // Each name is centred within its own segment.
            float textX = segmentX[i] + (segmentW[i] - textWidth) / 2f;
            int color = (i == selected) ? Theme.get().accent() : (LABEL_COLOR());
            Fonts.SFPRO_DISPLAY_MEDIUM.extractUnshadowed(graphics, name, textX, top, size, ColorUtils.withAlpha(color, alpha));
        }
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // Only the left button inside the bar starts a press.
        if (event.button() != 0 || !isMouseOver(event.x(), event.y())) return false;
        pressed = true;
        return true;
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY) {
        // Claims drag events only while this bar owns the press.
        return pressed;
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        if (!pressed) return false;
        pressed = false;
        if (!isMouseOver(event.x(), event.y())) return true; // released outside: swallow without selecting
        // The nearest segment is chosen, so a release in the outer padding still picks the closest
        // name.
        int landed = nearestSegmentIndex(event.x());
        if (onSelect != null) onSelect.accept(categories.get(landed));
        return true;
    }

    private float mouldBulgePx() {
        return MOULD_BULGE * uiScale * sizeAmount;
    }

}
