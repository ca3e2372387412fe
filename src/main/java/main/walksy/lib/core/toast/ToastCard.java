package main.walksy.lib.core.toast;

import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import main.walksy.lib.api.config.value.LiquidGlass;
import main.walksy.lib.core.WalksyLib;
import main.walksy.lib.core.gui.style.Type;
import main.walksy.lib.core.gui.style.UiStyle;
import main.walksy.lib.core.render.DevicePixels;
import main.walksy.lib.core.render.WLGraphics2D;
import main.walksy.lib.core.render.font.msdf.MsdfFont;
import main.walksy.lib.core.utils.ColorUtils;

import net.minecraft.resources.Identifier;

import org.jetbrains.annotations.Nullable;

/**
 * One posted toast as the stack sees it - the spec being shown plus its own motion.
 *
 * <p>It owns two springs: its <em>presence</em> drives the card's appear and leave, and its
 * <em>slot</em> eases the card toward the position the stack assigns it, so a card that is pushed
 * or reflowed glides there instead of snapping.
 */
final class ToastCard {

    private static final float PAD_X = 12f;
    private static final float PAD_Y = 7f;
    private static final float ICON_SIZE = 22f;
    private static final float ICON_GAP = 10f;
    private static final float MIN_WIDTH = 148f;
    private static final float MAX_WIDTH = 236f;
    private static final float TITLE_LINE = 14f;
    private static final float MESSAGE_LINE = 12f;
    private static final float TITLE_MESSAGE_GAP = 1f;
    private static final int MAX_MESSAGE_LINES = 3;

    /// Cap height as a fraction of the font size, used to centre text vertically on its line box.
    private static final float CAP_HEIGHT_RATIO = 0.59043f;

    /// Marquee timing: seconds held at the start, scroll speed, gap between repeats of the title and
    /// seconds held at the end, before scaling.
    private static final float MARQUEE_START_HOLD = 1.2f;
    private static final float MARQUEE_SPEED = 30f;
    private static final float MARQUEE_GAP = 28f;
    private static final float MARQUEE_END_HOLD = 1.5f;

    /// An overflow of at most this many pixels does not start a scroll.
    private static final float MARQUEE_TOLERANCE = 0.5f;

    /// Widest the band's edges fade over, before scaling.
    private static final float MARQUEE_FADE = 10f;

    private static final int TITLE_COLOR = 0xFFFFFFFF;
    private static final float MESSAGE_LABEL_ALPHA = 0.72f;

    /// Presence spring for the appear, and a stiffer one for the leave.
    private static final float ENTER_OMEGA = 13f;
    private static final float ENTER_ZETA = 0.72f;
    private static final float LEAVE_OMEGA = 17f;
    private static final float LEAVE_ZETA = 0.95f;

    /// Spring that moves a card to its slot in the stack.
    private static final float SLOT_OMEGA = 17f;
    private static final float SLOT_ZETA = 1f;

    private static final float GONE_BELOW = 0.004f;

    /// Largest time step the springs are integrated with.
    private static final float MAX_SPRING_STEP = 1f / 120f;

    /// Presence values for the appear: full opacity at {@link #APPEAR_END}, the drop done at
    /// {@link #DESCEND_END}, and the horizontal glide starting at {@link #GLIDE_START}.
    private static final float APPEAR_END = 0.30f;
    private static final float DESCEND_END = 0.45f;
    private static final float GLIDE_START = 0.30f;

    /// Presence range over which the icon and text fade in.
    private static final float CONTENT_START = 0.70f;
    private static final float CONTENT_END = 0.92f;

    /// Presence range over which the glass frame grows from {@link #SMALL_SCALE} to full size.
    private static final float GROW_START = 0.20f;
    private static final float GROW_END = 0.80f;
    private static final float SMALL_SCALE = 0.58f;

    /// The Minecraft-style frame's texture and its nine-slice metrics, in texels.
    private static final Identifier MINECRAFT_FRAME = Identifier.withDefaultNamespace("textures/gui/sprites/toast/advancement.png");
    private static final float FRAME_WIDTH = 160f;
    private static final float FRAME_HEIGHT = 32f;
    private static final float FRAME_BORDER = 4f;

    /// Furthest above its seat a fresh toast drops in from, before scaling.
    private static final float MAX_DROP = 140f;

    /// Horizontal offset the card glides in from, before scaling.
    private static final float SLIDE_RIGHT = 30f;

    /**
     * Each card takes a distinct key, so glass frames of different cards never share fade state.
     */
    private static final AtomicLong FADE_KEYS = new AtomicLong(0x707A5700L);

    private final long fadeKey = FADE_KEYS.incrementAndGet();

    private final Spring presence = new Spring();
    private final Spring slot = new Spring();
    private WLToast spec;
    private float age;
    private boolean leaving;
    private boolean dismissRequested;
    private boolean slotPlaced;
    /**
     * Negative means not yet measured. extract() draws nothing and marqueeReadSeconds() returns 0
     * until measure() runs.
     */
    private float uiScale = -1f;
    private float width;
    private float height;
    private @Nullable List<String> messageLines;
    private String title = "";
    private float titleWidth;
    private float textWidth;

    private float marqueeClock;

    ToastCard(WLToast spec) {
        this.spec = spec;
        this.presence.configure(ENTER_OMEGA, ENTER_ZETA);
        this.presence.reset(0f);
        // Starts hidden at 0 and springs toward 1, which is the appear.
        this.presence.target = 1f;
        // The slot is not reset here. The first update() seats it at its real target.
        this.slot.configure(SLOT_OMEGA, SLOT_ZETA);
    }

    /// Keeps the card - its seat on the stack - while showing a newer toast's content. Only a card that
    /// was already leaving resets its presence.
    void replaceWith(WLToast next) {
        this.spec = next;
        this.age = 0f;
        this.marqueeClock = 0f;
        // The card stops drawing until measure() runs for the new spec. A card that is still up
        // keeps its presence, so the content swaps without a new appear.
        this.uiScale = -1f;
        if (this.leaving) {
            this.leaving = false;
            this.dismissRequested = false;
            this.presence.configure(ENTER_OMEGA, ENTER_ZETA);
            this.presence.target = 1f;
        }
    }

    WLToast spec() {
        return this.spec;
    }

    @Nullable Object id() {
        return this.spec.getId();
    }

    /// Leaves on the next update regardless of whether the toast's lifetime has elapsed.
    void requestDismiss() {
        this.dismissRequested = true;
    }

    boolean isGone() {
        // The leave spring only nears 0, so a small threshold stands in for reaching it.
        return this.leaving && this.presence.value < GONE_BELOW;
    }

    /// Needs {@link #measure} to have run since the last spec change.
    float height() {
        return this.height;
    }

    /// How much of its slot this card holds: all of it while the toast is up, easing to nothing as it
    /// leaves.
    float occupancy() {
        // The leave spring is underdamped (zeta 0.95) and can dip below 0. The clamp keeps
        // occupancy within [0, 1].
        return this.leaving ? Math.max(0f, Math.min(1f, this.presence.value)) : 1f;
    }

    /// Advances the card's timers and springs, easing its slot toward {@code slotY}; the slot keeps
    /// following while the card leaves.
    void update(float dt, float slotY) {
        if (!this.slotPlaced) {

            /// The first update seats the slot directly at its target.
            this.slot.reset(slotY);
            this.slotPlaced = true;
        }

        this.slot.target = slotY;

        // A negative dt never runs the marquee backwards.
        this.marqueeClock += Math.max(0f, dt);

        if (!this.leaving) {
            this.age += dt;

            // Zero or negative seconds yield a timeout of at most 0, so the toast stays until
            // dismissed.
            float timed = this.spec.getSeconds() * WalksyLib.getInstance().getAppearancePage().toastTimeScale();

            /// A timed toast stays up at least long enough for one full marquee read of its title.
            float timeout = timed > 0f ? Math.max(timed, this.marqueeReadSeconds()) : timed;

            // Once leaving, age stops advancing and this check never runs again.
            if (this.dismissRequested || (timeout > 0f && this.age >= timeout)) {
                this.leaving = true;
                this.presence.configure(LEAVE_OMEGA, LEAVE_ZETA);
                this.presence.target = 0f;
            }
        }

        float remaining = Math.max(0f, dt);
        // The springs are integrated explicitly, so a large dt is split into steps of at most
        // 1/120 s to keep them stable. For example, dt 0.02 runs as 1/120, 1/120 and about 0.0033.
        while (remaining > 0f) {
            float step = Math.min(MAX_SPRING_STEP, remaining);

            this.presence.step(step);
            this.slot.step(step);
            remaining -= step;
        }
    }

    /// Wraps the message and fixes the card's dimensions at the given {@code scale}. {@code available}
    /// is the width the screen allows.
    void measure(float scale, float available) {
        MsdfFont titleFont = Type.HEADLINE.emphasized();
        MsdfFont bodyFont = Type.SUBHEADLINE.regular();

        float padX = PAD_X * scale;
        float padY = PAD_Y * scale;

        /// Floored above the padding so a tiny window still leaves non-negative text bounds.
        float cap = Math.max(padX * 2f + 1f, Math.min(MAX_WIDTH * scale, available));

        ToastContent content = this.spec.getContent();
        if (content != null) {
            this.uiScale = scale;
            this.messageLines = null;
            this.titleWidth = 0f;
            // Custom content takes its own width plus padding, but no more than the larger of cap
            // and available.
            this.width = Math.min(Math.max(cap, available), padX * 2f + Math.max(1f, content.width(scale)));
            this.height = padY * 2f + Math.max(1f, content.height(scale));
            return;
        }

        float titleSize = Type.HEADLINE.size() * scale;
        float bodySize = Type.SUBHEADLINE.size() * scale;

        float iconSpace = this.spec.resolveIcon() == null ? 0f : (ICON_SIZE + ICON_GAP) * scale;
        String title = this.spec.getTitle();
        String message = this.spec.getMessage();

        /// The column fits the text's natural width, at least the minimum card width and at most the
        /// room left within the cap.
        float lineSpace = Math.max(1f, cap - padX * 2f - iconSpace);
        float natural = Math.max(titleFont.width(title, titleSize), message == null ? 0f : bodyFont.width(message, bodySize));
        // For example, at scale 1 with no icon and cap 236, lineSpace is 212 and the minimum
        // column is 148 - 24 = 124. A natural width of 80 gives 124, and one of 300 gives 212.
        float wanted = Math.max(Math.min(lineSpace, MIN_WIDTH * scale - padX * 2f - iconSpace), Math.min(lineSpace, natural));

        this.title = title;
        this.titleWidth = titleFont.width(title, titleSize);

        /// The column widens toward the title's width as far as the screen allows; whatever still
        /// overflows scrolls.
        this.textWidth = Math.max(wanted, Math.min(Math.max(1f, available - padX * 2f - iconSpace), this.titleWidth));

        this.messageLines = message == null ? null : ToastText.wrap(bodyFont, message, bodySize, this.textWidth, MAX_MESSAGE_LINES);

        int messages = this.messageLines == null ? 0 : this.messageLines.size();
        float textHeight = TITLE_LINE * scale + (messages == 0 ? 0f : (TITLE_MESSAGE_GAP + MESSAGE_LINE * messages) * scale);

        this.uiScale = scale;
        this.width = padX * 2f + iconSpace + this.textWidth;
        // With an icon, the card is at least as tall as the icon.
        this.height = padY * 2f + Math.max(textHeight, iconSpace == 0f ? 0f : ICON_SIZE * scale);
    }

    /// Draws the card at its seat, or on its way there. {@code windowWidth} is the full screen width.
    void extract(WLGraphics2D wl, float windowWidth, float margin, ToastCorner corner) {
        if (this.uiScale <= 0f) {
            return;
        }

        float scale = this.uiScale;
        // Negative presence is clamped. Values above 1 from the appear overshoot (zeta 0.72) pass
        // through to settle().
        float p = Math.max(0f, this.presence.value);

        /// The frame's opacity, full at {@link #APPEAR_END}.
        float vis = smoothstep(p / APPEAR_END);

        if (vis <= 0.002f) {
            return;
        }

        boolean right = corner.isRight();

        /// Resting seat: against the corner's side, inset by the margin, at the slot's height.
        float baseLeft = right ? windowWidth - margin - this.width : margin;
        float baseTop = this.slot.value;

        float descend = smoothstep(p / DESCEND_END);

        /// The frame grows over its own range; the horizontal glide settles through the presence
        /// spring's overshoot.
        float grow = smoothstep((p - GROW_START) / (GROW_END - GROW_START));
        // Past GLIDE_START the presence range left is 0.70. settle() lets glide exceed 1 on
        // overshoot, which turns offset negative and carries the card briefly past its seat.
        float glide = settle((p - GLIDE_START) / (1f - GLIDE_START));

        boolean tile = UiStyle.minecraft();

        /// The glass frame grows from {@link #SMALL_SCALE} to full size; the Minecraft frame is always
        /// full size.
        float kept = tile ? 1f : SMALL_SCALE + (1f - SMALL_SCALE) * grow;
        float boxWidth = this.width * kept;
        float boxHeight = this.height * kept;

        /// It drops from far enough above its seat to start off screen, capped at {@link #MAX_DROP}.
        float drop = Math.min(baseTop + this.height + margin, MAX_DROP * scale);

        float cardTop = baseTop - (1f - descend) * drop;

        /// Offset toward the screen edge, closing as the glide settles.
        float offset = (1f - glide) * SLIDE_RIGHT * scale;

        /// The outer edge is anchored, so the frame grows inward from it.
        float edgeLeft = baseLeft + (right ? this.width + offset : -offset);
        // On the right side, edgeLeft is the card's right edge, so the left is found by
        // subtracting the current box width.
        float left = right ? edgeLeft - boxWidth : edgeLeft;

        if (tile) {
            extractMinecraftFrame(wl, left, cardTop, boxWidth, boxHeight, scale, vis);
        } else {
            LiquidGlass glass = WalksyLib.getInstance().getAppearancePage().toastGlass();

            wl.glass()
                    .dimensions(left, cardTop, boxWidth, boxHeight)
                    .cornerRadius(glass.cornerRadius(scale, boxWidth, boxHeight))
                    .style(glass.toastStyle(1000, scale).fadeKey(this.fadeKey).opacity(vis))
                    .extract();
        }

        /// The content stays hidden while the frame is small and fades in late in its growth.
        float reveal = smoothstep((p - CONTENT_START) / (CONTENT_END - CONTENT_START));
        if (reveal <= 0.002f) {
            return;
        }

        this.extractBody(wl, left, cardTop, boxWidth, boxHeight, scale, reveal);
    }

    /// Draws the Minecraft toast frame as a nine-slice: the border keeps its texel thickness while the
    /// edges and middle stretch.
    private static void extractMinecraftFrame(WLGraphics2D wl, float left, float top, float width, float height,
            float scale, float opacity) {
        /// Border thickness in whole device pixels per texel, so the border stays crisp.
        float guiScale = DevicePixels.perLogicalY();
        // For example, with guiScale 2 and scale 1.3, round(2.6) = 3 device pixels per texel, so
        // texel = 1.5 logical.
        float texel = Math.max(1f, Math.round(guiScale * scale)) / guiScale;

        // The border is capped at half the shorter side, so the middle cells never get negative
        // size.
        float border = Math.min(FRAME_BORDER * texel, 0.5f * Math.min(width, height));

        /// Each edge is snapped to device pixels on its own.
        float x0 = DevicePixels.snapX(left, wl.pose());
        float y0 = DevicePixels.snapY(top, wl.pose());
        float x1 = DevicePixels.snapX(left + width, wl.pose());
        float y1 = DevicePixels.snapY(top + height, wl.pose());

        float[] xs = { x0, x0 + border, x1 - border, x1 };
        float[] ys = { y0, y0 + border, y1 - border, y1 };

        // The border's share of the texture in UV: 4/160 = 0.025 across and 4/32 = 0.125 down.
        float bu = FRAME_BORDER / FRAME_WIDTH;
        float bv = FRAME_BORDER / FRAME_HEIGHT;
        float[] us = { 0f, bu, 1f - bu, 1f };
        float[] vs = { 0f, bv, 1f - bv, 1f };

        int tint = ColorUtils.withAlpha(0xFFFFFFFF, opacity);

        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 3; col++) {
                float dw = xs[col + 1] - xs[col];
                float dh = ys[row + 1] - ys[row];

                /// A very small card can collapse a cell to nothing.
                if (dw > 0f && dh > 0f) {
                    wl.blitUv(MINECRAFT_FRAME, xs[col], ys[row], dw, dh, us[col], vs[row], us[col + 1], vs[row + 1], tint);
                }
            }
        }
    }

    /// Draws the icon, title and message lines, or the spec's custom content, inside the padded frame.
    private void extractBody(WLGraphics2D wl, float left, float top, float width, float height, float scale, float opacity) {
        float padX = PAD_X * scale;
        float padY = PAD_Y * scale;

        ToastContent content = this.spec.getContent();
        if (content != null) {

            /// Custom content fills the padded interior on the layer above the frame.
            content.extract(wl, left + padX, top + padY, width - padX * 2f, height - padY * 2f, opacity, scale, 1001);
            return;
        }

        ToastIcon icon = this.spec.resolveIcon();
        float textLeft = left + padX;

        if (icon != null) {
            float iconSize = ICON_SIZE * scale;
            icon.extract(wl, left + padX, top + (height - iconSize) / 2f, iconSize, this.spec.resolveAccent(), opacity, 1001);
            textLeft += iconSize + ICON_GAP * scale;
        }

        int messages = this.messageLines == null ? 0 : this.messageLines.size();

        float textHeight = TITLE_LINE * scale + (messages == 0 ? 0f : (TITLE_MESSAGE_GAP + MESSAGE_LINE * messages) * scale);

        /// The title and message block is centred vertically in the card.
        float titleTop = top + (height - textHeight) / 2f;

        float titleSize = Type.HEADLINE.size() * scale;
        int titleTint = ColorUtils.withAlpha(TITLE_COLOR, opacity);

        if (this.titleOverflow() > 0f) {

            /// The marquee band ends at the text column or the card's inner edge, whichever is nearer.
            float bandWidth = Math.max(0f, Math.min(this.textWidth, left + width - padX - textLeft));
            this.extractMarquee(wl, textLeft, bandWidth, titleTop, top, height, scale, titleSize, titleTint);
        } else {
            extractLine(wl, Type.HEADLINE.emphasized(), this.title, textLeft, titleTop, TITLE_LINE * scale, titleSize, titleTint);
        }

        if (messages == 0) {
            return;
        }

        float bodySize = Type.SUBHEADLINE.size() * scale;
        int messageTint = ColorUtils.withAlpha(TITLE_COLOR, opacity * MESSAGE_LABEL_ALPHA);

        float lineTop = titleTop + (TITLE_LINE + TITLE_MESSAGE_GAP) * scale;

        for (String line : this.messageLines) {
            extractLine(wl, Type.SUBHEADLINE.regular(), line, textLeft, lineTop, MESSAGE_LINE * scale, bodySize, messageTint);
            lineTop += MESSAGE_LINE * scale;
        }
    }

    /// How far the title runs past the column, in pixels - zero when it fits within
    /// {@link #MARQUEE_TOLERANCE}.
    private float titleOverflow() {
        float over = this.titleWidth - this.textWidth;
        // A title within the tolerance is drawn plainly and never scrolls.
        return over > MARQUEE_TOLERANCE ? over : 0f;
    }

    /// The time one read of the title needs: the start hold, the crawl across the overflow and the end
    /// hold. Zero when the title fits.
    private float marqueeReadSeconds() {
        float over = this.titleOverflow();
        if (over <= 0f || this.uiScale <= 0f) {
            return 0f;
        }

        // The hold and speed values are seconds and pixels per second before scaling. For example,
        // a 60 px overflow at scale 1 needs 1.2 + 2 + 1.5 = 4.7 s.
        return MARQUEE_START_HOLD + over / (MARQUEE_SPEED * this.uiScale) + MARQUEE_END_HOLD;
    }

    /// Scrolls an overflowing title through the column after a hold at the start, repeating it after a
    /// gap. Both ends of the band fade out; the left fade opens as the title starts to move.
    ///
    /// Each fade column is drawn through its own one-pixel scissor at its own alpha.
    private void extractMarquee(WLGraphics2D wl, float textLeft, float boxWidth, float titleTop, float top, float height,
            float scale, float size, int tint) {

        /// Whole pixels inside the column, so the scissor never reaches past it.
        int bandLeft = (int) Math.ceil(textLeft);
        int bandRight = (int) Math.floor(textLeft + boxWidth);
        if (bandRight <= bandLeft) {
            return;
        }

        float scroll = MARQUEE_SPEED * scale;
        float loop = this.titleWidth + MARQUEE_GAP * scale;
        // One cycle is the start hold plus the time to crawl one loop (title plus gap). At the end
        // of the crawl the trailing copy sits at textLeft, so the wrap back to crawl 0 is
        // seamless. For example, title 200 and gap 28 at scale 1 give a loop of 228, a crawl of
        // 7.6 s and a period of 8.8 s.
        float phase = this.marqueeClock % (MARQUEE_START_HOLD + loop / scroll);

        /// Held still for the start hold, then crawling at the scroll speed.
        float crawl = phase <= MARQUEE_START_HOLD ? 0f : (phase - MARQUEE_START_HOLD) * scroll;
        float offset = textLeft - crawl;

        int bandTop = (int) Math.floor(top);
        int bandBottom = (int) Math.ceil(top + height);

        /// The fades together take at most half the band.
        int fade = Math.min(Math.round(MARQUEE_FADE * scale), (bandRight - bandLeft) / 4);

        /// The left fade widens with the distance crawled, so the held title starts unfaded.
        int leftFade = fade <= 0 ? 0 : Math.round(fade * Math.min(1f, crawl / fade));

        // The solid middle excludes both fade strips, so no column is drawn twice.
        this.extractMarqueeBand(wl, bandLeft + leftFade, bandRight - fade, bandTop, bandBottom, offset, loop, titleTop, scale, size, tint);

        // Alpha rises from (0.5)/n of the tint's alpha at the outermost column to (n - 0.5)/n next
        // to the solid band.
        float tintAlpha = (tint >>> 24) / 255f;
        for (int x = 0; x < leftFade; x++) {
            this.extractMarqueeBand(wl, bandLeft + x, bandLeft + x + 1, bandTop, bandBottom, offset, loop, titleTop, scale, size,
                    ColorUtils.withAlpha(tint, tintAlpha * (x + 0.5f) / leftFade));
        }

        for (int x = 0; x < fade; x++) {
            this.extractMarqueeBand(wl, bandRight - x - 1, bandRight - x, bandTop, bandBottom, offset, loop, titleTop, scale, size,
                    ColorUtils.withAlpha(tint, tintAlpha * (x + 0.5f) / fade));
        }
    }

    private void extractMarqueeBand(WLGraphics2D wl, int left, int right, int top, int bottom, float offset, float loop,
            float titleTop, float scale, float size, int tint) {
        // Zero-width bands and fully transparent tints are skipped before any scissor is set.
        if (right <= left || tint >>> 24 == 0) {
            return;
        }

        MsdfFont font = Type.HEADLINE.emphasized();
        float height = TITLE_LINE * scale;

        wl.enableScissor(left, top, right, bottom);

        try {
            // The leading copy is drawn while any of it is right of the band's left edge. The
            // trailing copy follows one loop behind and is drawn once it starts inside the band.
            if (offset + this.titleWidth > left) {
                extractLine(wl, font, this.title, offset, titleTop, height, size, tint);
            }

            float next = offset + loop;
            if (next < right) {
                extractLine(wl, font, this.title, next, titleTop, height, size, tint);
            }
        } finally {
            // The scissor is disabled even if drawing throws, so later draws are not clipped to
            // this column.
            wl.disableScissor();
        }
    }

    /// Cubic smoothstep of {@code t} clamped to [0, 1].
    private static float smoothstep(float t) {
        float c = Math.max(0f, Math.min(1f, t));
        return c * c * (3f - 2f * c);
    }

    /// Smoothstep that PASSES THROUGH overshoot instead of clamping to it, so the glide rides the
    /// presence spring's own bounce: it strays just past the seat on the settle and resolves there.
    private static float settle(float t) {
        if (t <= 0f) {
            return 0f;
        }

        if (t >= 1f) {
            // Unclamped above 1, and continuous with the curve, which is 1 at t = 1. For example,
            // t = 1.05 gives 1.05.
            return t;
        }

        return t * t * (3f - 2f * t);
    }

    private static void extractLine(WLGraphics2D wl, MsdfFont font, String text, float x, float boxTop, float height, float size,
            int color) {
        // This puts the cap height's midpoint on the box's midline. For example, a 14 px box at
        // size 12 gives a baseline about 7 + 3.54 below boxTop.
        float baseline = boxTop + height / 2f + size * (CAP_HEIGHT_RATIO / 2f);
        font.extract(wl, text, x, font.topForBaseline(baseline, size), size, color);
    }

    /// A value driven toward its target along a damped spring, integrated with a fixed step.
    private static final class Spring {

        private float value;
        private float velocity;
        private float target;

        /// Defaults until configured.
        private float omega = 1f;
        private float zeta = 1f;

        void configure(float omega, float zeta) {
            this.omega = omega;
            this.zeta = zeta;
        }

        /**
         * Puts the spring at rest: velocity 0 and target equal to its value.
         */
        void reset(float at) {
            this.value = at;
            this.velocity = 0f;
            this.target = at;
        }

        void step(float dt) {
            float k = this.omega * this.omega;
            float c = 2f * this.zeta * this.omega;

            // Semi-implicit Euler: the velocity is updated first and the new velocity moves the
            // value. With omega 17 and zeta 0.95, k = 289 and c = 32.3.
            this.velocity += (k * (this.target - this.value) - c * this.velocity) * dt;
            this.value += this.velocity * dt;
        }
    }
}
