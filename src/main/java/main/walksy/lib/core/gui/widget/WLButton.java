/*
 * Glass-styled push button: a mouse press arms it, and the matching release runs its PressAction
 * only if it ends over the button while it is active. Enter, keypad Enter or Space fire it at
 * once. Every frame, extract eases the hover, press and cursor-warp values toward their targets.
 * It then draws the glass grown and warped by those values, and draws the label through the same
 * ContentStretch so the text moves with the glass. If extract sees the button still armed while
 * the left mouse button is up, it treats the release as missed and schedules the action itself.
 * Static helpers build and size glass styles that other widgets share.
 */
package main.walksy.lib.core.gui.widget;

import java.util.concurrent.atomic.AtomicLong;

import main.walksy.lib.core.WalksyLib;
import main.walksy.lib.core.gui.WLScreen;
import main.walksy.lib.core.gui.style.Theme;
import main.walksy.lib.core.gui.style.Type;
import main.walksy.lib.core.gui.style.UiStyle;
import main.walksy.lib.core.gui.widget.options.control.LiquidKnob;
import main.walksy.lib.core.platform.WLClient;
import main.walksy.lib.core.render.ContentStretch;
import main.walksy.lib.core.render.DevicePixels;
import main.walksy.lib.core.render.WLGraphics2D;
import main.walksy.lib.core.render.WLRenderSystem;
import main.walksy.lib.core.render.font.Fonts;
import main.walksy.lib.core.render.glass.api.GlassStyle;
import main.walksy.lib.core.utils.ColorUtils;
import main.walksy.lib.core.utils.MathUtils;

import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

import org.jetbrains.annotations.Nullable;
import org.lwjgl.glfw.GLFW;

public class WLButton extends WLWidget {

    /**
     * Counter for fade keys: each constructed button takes the next value, so no two buttons built
     * here share a key.
     */
    private static final AtomicLong FADE_KEYS = new AtomicLong(11564801L);
    private static final float HOVER_SPEED = 14.0f;
    static final float PRESS_IN_SPEED = 22.0f;
    static final float PRESS_OUT_SPEED = 14.0f;
    static final float PRESS_GROW = 0.06f;
    private static final float WARP_MAX = 8.0f;
    private static final float WARP_REACH = 26.0f;
    static final float WARP_SPEED = 16.0f;
    /**
     * Fraction of the text size subtracted from the vertical centre to get a non-pixelated label's
     * top; for example, size 10 at centreY 50 gives a top of 44.28.
     */
    private static final float BASELINE_CENTER = 0.572f;

    private String label; private PressAction onPress;
    private float cornerRadius, textSize;
    private int textColor     = ColorUtils.withAlpha(Theme.get().label(), 0.95f);
    private int textColorHovered = Theme.get().label();
    private GlassStyle style;
    private final float uiScale = WLScreen.uiScaleFactor();
    /**
     * Eased once per frame in extract: hoverAnim and pressAnim run from 0 to 1, and warpX/warpY
     * are pixel offsets toward the cursor.
     */
    private float hoverAnim, pressAnim, warpX, warpY;
    /**
     * Rebuilt on every visible frame and cleared when the button is invisible or settled;
     * stretchContent applies it to content drawn afterwards.
     */
    @Nullable private ContentStretch stretch;
    /**
     * armed is set by a press and cleared by a release, by settleInteraction, or by missed-release
     * detection in extract; flat turns off press growth, warp and hover glass.
     */
    private boolean armed, flat;

    /** Ratio of refraction thickness to the authored button diameter for icon buttons. */
    private static final float ICON_REFRACTION_THICKNESS_RATIO = 1f / 3f;

    public WLButton(int x, int y, int width, int height, String label, PressAction onPress) {
        this(x, y, width, height, label, onPress, false);
    }

    /** Label-less button with chrome glass. */
    public static WLButton icon(int x, int y, int width, int height, PressAction onPress) {
        return new WLButton(x, y, width, height, "", onPress, true);
    }

    /**
     * A radius of half the shorter side makes a pill, or a circle when the button is square. Text
     * is half the height, clamped between the scaled CAPTION1 and TITLE2 sizes.
     */
    protected WLButton(int x, int y, int width, int height, String label, PressAction onPress, boolean chromeGlass) {
        super(x, y, width, height);
        this.label       = label == null ? "" : label;
        this.onPress     = onPress;
        this.cornerRadius = 0.5f * Math.min(width, height);
        this.textSize    = Mth.clamp(height * 0.50f, Type.CAPTION1.size() * uiScale, Type.TITLE2.size() * uiScale);
        this.style = (chromeGlass ? LiquidKnob.bevelKnobStyle(10).innerShadow(Theme.get().innerShadow()).labelled()
                                  : ResetButton.knobStyle(10)).fadeKey(FADE_KEYS.incrementAndGet());
        setMessage(Component.literal(this.label));
    }

    /** Sizes refraction thickness from the button diameter. */
    public static void sizeIconRefraction(GlassStyle style, float diameter) {
        // Removes the UI scale so thickness follows the authored size; the 0.01 floor avoids
        // division by zero. For example, diameter 30 at scale 1.5 gives authored 20 and thickness
        // 6.67, with a floor of 1.
        float authored = diameter / Math.max(0.01f, WLScreen.uiScaleFactor());
        style.refractionThickness(Math.max(1.0f, authored * ICON_REFRACTION_THICKNESS_RATIO));
    }

    public static GlassStyle defaultStyle() { return SearchBar.defaultStyle().layer(10); }

    /** Lens overlay. */
    public static GlassStyle panelLens(GlassStyle style) {
        return style.refractionStrength(1.2f).refractionThickness(14.0f).refractionFactor(2.0f).refractionDispersion(4.0f);
    }

    /** Clears transient state. */
    public void settleInteraction() {
        hoverAnim = 0.0f; pressAnim = 0.0f; warpX = 0.0f; warpY = 0.0f; stretch = null; armed = false;
    }

    @Override
    protected void extract(WLGraphics2D graphics, int mouseX, int mouseY, float delta) {
        float dt      = WLRenderSystem.frameDeltaSeconds();
        boolean hovered = isHovered() && active;

        // Still armed but the left button is up, so no release event arrived: disarm, and run the
        // action later only if the cursor is over an active button.
        if (armed && !isLeftMouseDown()) {
            armed = false;
            if (hovered) {
                WLClient.schedule(this::fire); // release was missed by the event path; fire later
            }
        }
        // Snapshot taken after the missed-release check, so a button disarmed just above already
        // eases back this frame.
        boolean held = armed;

        WLRenderSystem.cursors().requestControl(isHovered() || held, active);
        // Hover also stays lit while an active button is held off its bounds; the press eases in
        // faster than it eases out (22 against 14).
        hoverAnim = MathUtils.approach(hoverAnim, (hovered || (held && active)) ? 1f : 0f, HOVER_SPEED, dt);
        pressAnim = MathUtils.approach(pressAnim, held ? 1f : 0f, held ? PRESS_IN_SPEED : PRESS_OUT_SPEED, dt);
        // Warp targets are non-zero only while held and only once the cursor has left the button's
        // half-extent on that axis.
        warpX     = MathUtils.approach(warpX, held ? warpTarget(mouseX, getX() + getWidth() / 2f, getWidth() / 2f, uiScale) : 0f, WARP_SPEED, dt);
        warpY     = MathUtils.approach(warpY, held ? warpTarget(mouseY, getY() + getHeight() / 2f, getHeight() / 2f, uiScale) : 0f, WARP_SPEED, dt);

        float alpha = Mth.clamp(getAlpha(), 0f, 1f);
        // The animations above still advance while invisible, but the stretch is dropped so
        // content is not drawn with a stale warp.
        if (alpha <= 0.001f) {
            stretch = null; return;
        }

        boolean still = flat || UiStyle.minecraft();
        float grow = still ? 0f : PRESS_GROW * pressAnim, warpXNow = still ? 0f : warpX, warpYNow = still ? 0f : warpY;
        // Growth is split evenly across both sides: width 100 at full press gives grow 0.06,
        // extraW 3, gx = x − 3 and gw 106.
        float extraW = getWidth() * grow / 2f, extraH = getHeight() * grow / 2f;
        float gx = getX() - extraW, gy = getY() - extraH;
        float gw = Math.max(1f, getWidth() + extraW * 2f), gh = Math.max(1f, getHeight() + extraH * 2f);
        stretch = ContentStretch.of(graphics.pose(), gx, gy, gw, gh, warpXNow, warpYNow, 1f + grow);
        GlassStyle base = (active ? style : GlassStyle.inactive(style)).scaled(uiScale);
        GlassStyle drawStyle = alpha < 1f ? base.opacity(base.getOpacity() * alpha) : base;
        // The radius grows with the press but is capped at half the shorter drawn side, so corners
        // never go past a pill shape.
        graphics.glass().dimensions(gx, gy, gw, gh).cornerRadius(Math.min(cornerRadius * (1f + grow), Math.min(gw, gh) / 2f))
                .style(drawStyle).hover(active && !flat ? hoverAnim : 0f).stretch(warpXNow, warpYNow).extract();

        // Icon buttons have an empty label and stop after the glass.
        if (label.isEmpty()) {
            return;
        }

        float size = textSize, labelWidth = Fonts.SFPRO_DISPLAY.width(label, size);
        if (hovered) {
            Fonts.SFPRO_DISPLAY.warmStretched(size);
        }

        float centerX = getX() + getWidth() / 2f, centerY = getY() + getHeight() / 2f;
        boolean pixelated = Fonts.SFPRO_DISPLAY.pixelated(size);
        // Pixelated sizes use the font's pixel-centre helpers; other sizes centre by plain
        // arithmetic on width and BASELINE_CENTER.
        float tx = pixelated ? Fonts.SFPRO_DISPLAY.leftForPixelCenter(centerX, label, size) : centerX - labelWidth / 2f;
        float ty = pixelated ? Fonts.SFPRO_DISPLAY.topForPixelCenter(centerY, size) : centerY - BASELINE_CENTER * size;
        int color = ColorUtils.lerpColor(textColor, textColorHovered, hoverAnim);
        if (!active) {
            color = ColorUtils.withAlpha(color, 0.5f);
        }
        int labelColor = ColorUtils.withAlpha(color, alpha);

        // The label is drawn inside stretchContent so it follows the glass warp and growth; the
        // lift flag is raised for style layers above 30.
        ResetButton.lift(style.getLayer() > 30, style.getLayer(), () -> stretchContent(() ->
                Fonts.SFPRO_DISPLAY.extract(graphics, label, tx, ty, size, labelColor)));
    }

    // Activation.
    // A press arms the button; the matching release fires it when it ends over the button.

    @Override
    public void onClick(MouseButtonEvent event, boolean doubleClick) {
        // A press only arms the button; firing waits for onRelease or for the missed-release path
        // in extract.
        armed = true;
    }

    @Override
    public void onRelease(MouseButtonEvent event) {
        // A release with no prior press is ignored, and disarming before fire() stops a second
        // release from firing again.
        if (!armed) {
            return;
        }
        armed = false;
        if (active && isMouseOver(event.x(), event.y())) {
            fire();
        }
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // Returns true to consume only Enter, keypad Enter or Space on an active, visible button.
        if (!active || !visible) {
            return false;
        }
        int key = event.key();
        if (key != GLFW.GLFW_KEY_ENTER && key != GLFW.GLFW_KEY_KP_ENTER && key != GLFW.GLFW_KEY_SPACE) {
            return false;
        }
        activateFromKeyboard();
        return true;
    }

    private void fire() {
        if (onPress != null) {
            onPress.onPress(this);
        }
    }

    private void activateFromKeyboard() {
        // The press animation jumps to full and then eases out, because armed stays false and its
        // target is 0.
        pressAnim = 1f;
        fire();
    }

    public static boolean isLeftMouseDown() {
        return WalksyLib.getInstance().getMouseHandler().isLeftDown();
    }

    public WLButton setLabel(String label) {
        this.label = label == null ? "" : label;
        setMessage(Component.literal(this.label)); return this;
    }

    public WLButton setOnPress(PressAction onPress) {
        this.onPress = onPress; return this;
    }

    public WLButton setCornerRadius(float radiusPx) {
        this.cornerRadius = Math.max(0f, radiusPx);
        return this;
    }

    /** Current corner radius. */
    public float getCornerRadius() {
        return cornerRadius;
    }

    public WLButton setTextSize(float size) {
        this.textSize = Math.max(DevicePixels.snapSizeY(0f), size);
        return this;
    }

    public WLButton setTextColor(int color) {
        this.textColor = color;
        return this;
    }

    public WLButton setTextColor(int color, int hoveredColor) {
        this.textColor = color;
        this.textColorHovered = hoveredColor;
        return this;
    }

    public String getLabel() { return label; }

    /** Glass style. */
    public GlassStyle style() { return style; }

    public void stretchContent(Runnable body) { ContentStretch.run(stretch, body); }

    public boolean isArmed() { return armed; }

    /** Switches to a flat style without refraction or press motion. */
    public WLButton flat() {
        this.flat = true;
        // Replaces the style with the default one but keeps the layer and fade key, then zeroes
        // every refraction, bevel, glare and rim effect.
        this.style = defaultStyle().layer(style.getLayer()).fadeKey(style.getFadeKey());
        this.style.refractionStrength(0f).refractionThickness(0f).refractionReach(0f)
                .refractionDispersion(0f).refractionFactor(1f).bevel(0f).lensFold(0f)
                .brightEdge(0f).edgeDarken(0f).innerShadow(0f).glareFactor(0f)
                .glareRange(0f).fresnelFactor(0f).fresnelRange(0f).rimLight(Theme.get().rimLightColor(), 0f);
        return this;
    }

    /** Forwards an explicit release to an armed button. */
    public static boolean release(@Nullable WLButton button, MouseButtonEvent event) {
        // Forwards the release only to an armed button; the return value tells the caller whether
        // it was handled.
        if (button != null && button.isArmed()) {
            button.mouseReleased(event);
            return true;
        }
        return false;
    }

    /** Cursor warp displacement. */
    static float warpTarget(double cursor, float center, float half, float uiScale) {
        // Zero while the cursor is inside the half-extent. Beyond it, t/(1+t) saturates toward
        // WARP_MAX: at scale 1, 26 px outside gives t = 1 and a 4 px warp on the cursor's side.
        float delta = (float) cursor - center, outside = Math.abs(delta) - half;
        if (outside <= 0f) {
            return 0f;
        }
        float t = outside / (WARP_REACH * uiScale);
        return Math.signum(delta) * WARP_MAX * uiScale * (t / (1f + t));
    }

    /** Activation callback. */
    @FunctionalInterface
    public interface PressAction { void onPress(WLButton button); }
}
