/*
 * A rounded glass push button that draws an optional item icon and text label, and runs a callback
 * when a left-button press is released over it. The mouse handlers set and clear the pressed flag.
 * Each frame, extract eases the hover, press, warp and availability values toward their targets,
 * then draws the glass grown by the press amount. It then draws the icon and label inside a lifted
 * content stratum so they sit above the glass. The static helpers let other widgets reuse the same
 * material, layering and sizing.
 */
package main.walksy.lib.core.gui.widget;

import java.util.concurrent.atomic.AtomicLong;

import main.walksy.lib.core.gui.WLScreen;
import main.walksy.lib.core.gui.style.Theme;
import main.walksy.lib.core.gui.style.Type;
import main.walksy.lib.core.gui.style.UiStyle;
import main.walksy.lib.core.gui.widget.options.control.LiquidKnob;
import main.walksy.lib.core.render.ContentStretch;
import main.walksy.lib.core.render.TextQueueMark;
import main.walksy.lib.core.render.WLGraphics2D;
import main.walksy.lib.core.render.WLRenderSystem;
import main.walksy.lib.core.render.font.Fonts;
import main.walksy.lib.core.render.glass.api.GlassStyle;
import main.walksy.lib.core.render.texture.ListIcons;
import main.walksy.lib.core.utils.ColorUtils;
import main.walksy.lib.core.utils.MathUtils;

import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

import org.jetbrains.annotations.Nullable;

public class ResetButton extends WLWidget {

    /**
     * Shared by every instance, so each incrementAndGet gives each new button its own fade key.
     */
    private static final AtomicLong FADE_KEYS =
            new AtomicLong(777943815L);

    /**
     * Rate arguments for MathUtils.approach, which is also given the frame delta.
     */
    private static final float HOVER_SPEED = 14.0F;

    private static final float AVAIL_SPEED = 10.0F;

    /**
     * A press eases in faster (22) than it eases out (14).
     */
    private static final float PRESS_IN_SPEED = 22.0F;
    private static final float PRESS_OUT_SPEED = 14.0F;

    /**
     * Fraction the button grows at full press. At pressAnim 1 a 100×20 button gains 6 and 1.2 and
     * draws at 106×21.2, still centred on the same point.
     */
    private static final float PRESS_GROW = 0.06F;

    /**
     * Cap height is estimated as 70% of the font size. The baseline sits half a cap height below
     * the centre so capitals look vertically centred.
     */
    private static final float CAP_HEIGHT_RATIO = 0.70F;

    private static final float BASELINE_LIFT = 0.5F;

    /**
     * The text size is half the height, clamped between the CAPTION1 and TITLE2 sizes scaled by
     * the UI factor.
     */
    private static final float TEXT_SIZE_HEIGHT_RATIO = 0.5F;
    private static final float TEXT_SIZE_MIN = Type.CAPTION1.size();
    private static final float TEXT_SIZE_MAX = Type.TITLE2.size();

    private static final float HORIZONTAL_PADDING_RATIO = 0.5F;

    /**
     * Shifts the label left by 7% of the font size.
     */
    private static final float OPTICAL_CENTER_NUDGE = 0.07F;

    /**
     * Default glass layer. Any layer above 30 marks the button as popover content.
     */
    private static final int GLASS_LAYER = 6;

    private static final float ICON_SIZE_RATIO = 0.62F;
    private static final float DIMMED_ICON_ALPHA = 0.4F;

    private final String label;
    private final Runnable onRelease;
    private final float cornerRadius;
    private final float textSize;
    private final GlassStyle style;
    private final boolean popoverContent;

    /**
     * Read once at construction, so this instance does not see later changes to the scale factor.
     */
    private final float uiScale = WLScreen.uiScaleFactor();

    /**
     * Set by an accepted left click. Cleared by mouseReleased, or by extract once the left button
     * is no longer down.
     */
    private boolean pressed;

    /**
     * Stretch offsets toward the cursor while held, easing back to zero on release.
     */
    private float warpX;
    private float warpY;
    private float hoverAnim;
    private float pressAnim;
    /**
     * Starts at 1 so a button built active does not fade in.
     */
    private float availAnim = 1.0F;

    @Nullable
    private String iconItem;
    private boolean iconDimmed;

    public ResetButton(int x, int y, int width, int height, String label, Runnable onRelease) {
        this(x, y, width, height, label, onRelease, GLASS_LAYER);
    }

    public ResetButton(int x, int y, int width, int height, String label, Runnable onRelease, int glassLayer) {
        super(x, y, width, height);
        // A null label becomes empty, which later skips label drawing.
        this.label = label == null ? "" : label;
        this.onRelease = onRelease;
        // Half the shorter side gives fully rounded ends, e.g. 80×20 gives 10.
        this.cornerRadius = 0.5F * Math.min(width, height);
        // For example, a height of 20 gives 10 before clamping.
        this.textSize =
                Mth.clamp(TEXT_SIZE_HEIGHT_RATIO * height, TEXT_SIZE_MIN * uiScale, TEXT_SIZE_MAX * uiScale);
        this.style = knobStyle(glassLayer).fadeKey(FADE_KEYS.incrementAndGet());

        this.popoverContent = glassLayer > 30;

        this.setMessage(Component.literal(this.label));
    }

    public static GlassStyle knobStyle(int glassLayer) {

        return LiquidKnob.bevelKnobStyle(glassLayer).smoothing(0.0F).innerShadow(Theme.get().innerShadow()).labelled();
    }

    public static void lift(boolean popover, Runnable body) {
        lift(popover, 30, body);
    }

    public static void lift(boolean popover, int boundaryLayer, Runnable body) {
        // Lifts only when the matching stratum is not already open. Nested calls run the body
        // inside the enclosing stratum.
        boolean lift =
                popover ? !WLRenderSystem.contentStratum().isPopoverActive()
                        : !WLRenderSystem.contentStratum().isActive();
        // Inside an open popover, the popover boundary is raised to boundaryLayer instead of
        // opening a second popover.
        if (popover && !lift) {

            WLRenderSystem.contentStratum().raisePopoverBoundary(boundaryLayer);
        }
        // The mark is taken before the body runs so the text it queues can be tagged to the
        // stratum afterwards.
        TextQueueMark textMark = lift ? WLRenderSystem.textMark() : null;
        if (lift && popover) {
            WLRenderSystem.contentStratum().beginPopover(boundaryLayer);
        } else if (lift) {
            WLRenderSystem.contentStratum().begin();
        }
        // The finally block closes the stratum and marks the text even if the body throws.
        try {
            body.run();
        } finally {
            if (lift && popover) {
                WLRenderSystem.contentStratum().endPopover();

                WLRenderSystem.markPopoverText(textMark);
            } else if (lift) {
                WLRenderSystem.contentStratum().end();
                WLRenderSystem.markContentText(textMark);
            }
        }
    }

    /**
     * A null itemId removes the icon. Setting dimmed draws the icon at 40% of the button's alpha.
     */
    public void icon(@Nullable String itemId, boolean dimmed) {
        this.iconItem = itemId;
        this.iconDimmed = dimmed;
    }

    /**
     * Uses the same size formula as the constructor, with padding of half the height on each side,
     * and never returns less than the height. Height 20 with text 40 wide gives 40 + 20 = 60.
     */
    public static int preferredWidth(String label, int height) {
        float uiScale = WLScreen.uiScaleFactor();
        float size =
                Mth.clamp(TEXT_SIZE_HEIGHT_RATIO * height, TEXT_SIZE_MIN * uiScale, TEXT_SIZE_MAX * uiScale);
        float textWidth = Fonts.SFPRO_DISPLAY.width(label, size);
        float chrome = HORIZONTAL_PADDING_RATIO * height;
        return Math.max(height, Math.round(textWidth + 2.0F * chrome));
    }

    /**
     * Near 1 it returns the button's own style, and near 0 the inactive variant. In between it
     * blends the two, then copies the layer and fade key onto the blend so it draws on the same
     * layer with the same key.
     */
    private GlassStyle materialFor(float available) {
        if (available >= 0.999F) {
            return this.style;
        }
        GlassStyle flat = GlassStyle.inactive(this.style);
        if (available <= 0.001F) {
            return flat;
        }
        GlassStyle blend = GlassStyle.lerp(flat, this.style, available);

        blend.layer(this.style.getLayer());

        if (this.style.hasFadeKey()) {
            blend.fadeKey(this.style.getFadeKey());
        }
        return blend;
    }

    @Override
    protected void extract(WLGraphics2D graphics, int mouseX, int mouseY, float partialTick) {
        float dt = WLRenderSystem.frameDeltaSeconds();

        // Covers a release that never reached mouseReleased. In that case onRelease is not run.
        if (pressed && !WLButton.isLeftMouseDown()) {
            this.pressed = false;
        }
        boolean held = this.pressed;
        // Stays hovered while held even after the cursor leaves. An inactive button is never
        // hovered.
        boolean hovered = (this.isHovered() || held) && this.active;

        WLRenderSystem.cursors().requestControl(this.isHovered() || held, this.active);

        this.hoverAnim = MathUtils.approach(this.hoverAnim, hovered ? 1.0F : 0.0F, HOVER_SPEED, dt);

        this.pressAnim = MathUtils.approach(this.pressAnim, held ? 1.0F : 0.0F, held ? PRESS_IN_SPEED : PRESS_OUT_SPEED, dt);

        // Warp applies only outside the Minecraft UI style. WLButton.warpTarget is given the
        // cursor position, the centre and the half extent.
        this.warpX = MathUtils.approach(
                this.warpX,
                held && !UiStyle.minecraft()
                        ? WLButton.warpTarget(mouseX, getX() + getWidth() / 2.0F, getWidth() / 2.0F, uiScale)
                        : 0.0F,
                WLButton.WARP_SPEED, dt);
        this.warpY = MathUtils.approach(
                this.warpY,
                held && !UiStyle.minecraft()
                        ? WLButton.warpTarget(mouseY, getY() + getHeight() / 2.0F, getHeight() / 2.0F, uiScale)
                        : 0.0F,
                WLButton.WARP_SPEED, dt);

        // All animations advance before the alpha check, so they keep moving while the button is
        // invisible.
        this.availAnim = MathUtils.approach(this.availAnim, active ? 1.0F : 0.0F, AVAIL_SPEED, dt);

        float alpha = Mth.clamp(getAlpha(), 0.0F, 1.0F);
        if (alpha <= 0.001F) {
            return;
        }

        float grow = UiStyle.minecraft() ? 0.0F : PRESS_GROW * this.pressAnim;
        float growX = getWidth() * grow / 2.0F;
        float growY = getHeight() * grow / 2.0F;
        float gx = getX() - growX;
        float gy = getY() - growY;
        float gw = Math.max(1.0F, getWidth() + growX * 2.0F);
        float gh = Math.max(1.0F, getHeight() + growY * 2.0F);

        GlassStyle base = materialFor(availAnim).scaled(uiScale);
        // Opacity is applied to a copy, leaving base unchanged.
        GlassStyle drawStyle = alpha < 1.0F ? base.copy().opacity(base.getOpacity() * alpha) : base;

        // The corner radius grows with the button but is capped at half the smaller drawn side.
        graphics
                .glass()
                .dimensions(gx, gy, gw, gh)
                .cornerRadius(Math.min(cornerRadius * (1.0F + grow), Math.min(gw, gh) / 2.0F))
                .style(drawStyle)
                .hover(this.active ? this.hoverAnim : 0.0F)
                .stretch(this.warpX, this.warpY)
                .extract();

        // With no label and no icon, only the glass is drawn.
        if (label.isEmpty() && iconItem == null) {
            return;
        }

        if (hovered && !label.isEmpty()) {
            Fonts.SFPRO_DISPLAY.warmStretched(textSize);
        }

        // Popover buttons lift to their own glass layer; all others use boundary 30.
        lift(
                this.popoverContent,
                this.popoverContent ? style.getLayer() : 30,
                () -> {
                    if (iconItem != null) extractIcon(graphics, alpha);
                    if (!label.isEmpty()) extractLabel(graphics, alpha);
                });
    }

    private void extractIcon(WLGraphics2D graphics, float alpha) {
        // Recomputes the same grown rectangle as extract so the content stretch matches the glass.
        float grow = UiStyle.minecraft() ? 0.0F : PRESS_GROW * this.pressAnim;
        float growX = getWidth() * grow / 2.0F;
        float growY = getHeight() * grow / 2.0F;
        float gx = getX() - growX;
        float gy = getY() - growY;
        float gw = Math.max(1.0F, getWidth() + growX * 2.0F);
        float gh = Math.max(1.0F, getHeight() + growY * 2.0F);
        // The icon is 62% of the shorter side, centred in the ungrown bounds. ContentStretch then
        // scales it by 1 + grow.
        float size = Math.min(getWidth(), getHeight()) * ICON_SIZE_RATIO;
        float ix = getX() + (getWidth() - size) / 2.0F;
        float iy = getY() + (getHeight() - size) / 2.0F;
        float iconAlpha = alpha * (iconDimmed ? DIMMED_ICON_ALPHA : 1.0F);

        ContentStretch.run(
                ContentStretch.of(graphics.pose(), gx, gy, gw, gh, this.warpX, this.warpY, 1.0F + grow),
                () -> ListIcons.extractItem(graphics, iconItem, ix, iy, size, iconAlpha));
    }

    private void extractLabel(WLGraphics2D graphics, float alpha) {
        float grow = UiStyle.minecraft() ? 0.0F : PRESS_GROW * this.pressAnim;
        float growX = getWidth() * grow / 2.0F;
        float growY = getHeight() * grow / 2.0F;
        float gx = getX() - growX;
        float gy = getY() - growY;
        float gw = Math.max(1.0F, getWidth() + growX * 2.0F);
        float gh = Math.max(1.0F, getHeight() + growY * 2.0F);

        float size = textSize;
        float textWidth = Fonts.SFPRO_DISPLAY.width(label, size);

        float cx = getX() + getWidth() / 2.0F;
        float cy = getY() + getHeight() / 2.0F;

        // Centred horizontally, then nudged left by OPTICAL_CENTER_NUDGE.
        float tx = cx - textWidth / 2.0F - OPTICAL_CENTER_NUDGE * size;

        float capHeight = CAP_HEIGHT_RATIO * size;
        float baseline = cy + capHeight * BASELINE_LIFT;
        // The top is derived from the baseline, then lifted by half a scaled pixel.
        float ty = Fonts.SFPRO_DISPLAY.topForBaseline(baseline, size) - BASELINE_LIFT * uiScale;

        // An inactive button uses the tertiary label colour.
        int color = ColorUtils.withAlpha(active ? Theme.get().label() : Theme.get().tertiaryLabel(), alpha);

        ContentStretch.run(
                ContentStretch.of(graphics.pose(), gx, gy, gw, gh, this.warpX, this.warpY, 1.0F + grow),
                () -> Fonts.SFPRO_DISPLAY.extract(graphics, label, tx, ty, size, color));
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // Accepts only the left button, on an active button, with the cursor over it.
        if (event.button() != 0 || !this.active || !this.isMouseOver(event.x(), event.y())) {
            return false;
        }
        this.pressed = true;
        return true;
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY) {

        // Consumes drags for as long as a press is held.
        return this.pressed;
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        if (!this.pressed) {
            return false;
        }
        this.pressed = false;
        // The callback runs only if the release is over the button. A release elsewhere is still
        // consumed and cancels the press.
        if (this.isMouseOver(event.x(), event.y()) && this.onRelease != null) {
            this.onRelease.run();
        }
        return true;
    }
}
