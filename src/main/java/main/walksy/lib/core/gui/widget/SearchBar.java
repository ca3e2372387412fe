/*
 * Draws and drives a one-line search field: a glass panel holding a magnifier icon, placeholder or
 * typed text, a selection highlight and a blinking caret, with the editing itself handled by the
 * text-edit base class. Each frame, extract eases the hover and focus values toward their targets
 * and builds the glass style, dimmed when inactive and faded by alpha. It then draws the panel,
 * followed by the icon and text, optionally inside a content stratum so the text is lifted out of
 * the glass. Input events go to the base-class helpers. Every text change and clear() sends the
 * full text to onChanged, and Enter runs onSubmit. Setters return this so they can be chained
 * after construction.
 */
package main.walksy.lib.core.gui.widget;

import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

import main.walksy.lib.core.gui.WLScreen;
import main.walksy.lib.core.gui.WalksyLibPanelScreen;
import main.walksy.lib.core.gui.style.Theme;
import main.walksy.lib.core.gui.style.Type;
import main.walksy.lib.core.gui.widget.options.control.LiquidKnob;
import main.walksy.lib.core.render.Cursors;
import main.walksy.lib.core.render.TextQueueMark;
import main.walksy.lib.core.render.WLGraphics2D;
import main.walksy.lib.core.render.WLRenderSystem;
import main.walksy.lib.core.render.font.Fonts;
import main.walksy.lib.core.render.glass.api.GlassStyle;
import main.walksy.lib.core.render.texture.Icons;
import main.walksy.lib.core.utils.ColorUtils;
import main.walksy.lib.core.utils.MathUtils;

import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.util.Mth;

import org.lwjgl.glfw.GLFW;

public class SearchBar extends AbstractTextEditWidget {

    /**
     * Shared counter giving each bar its own fade key through incrementAndGet, so no two instances
     * built in one run share a key.
     */
    private static final AtomicLong FADE_KEYS = new AtomicLong(6202048L);

    private static final float HOVER_SPEED = 14f;
    private static final float FOCUS_SPEED = 12f;

    /**
     * Cap height is estimated as 70% of the text size and is used to centre both the caret and the
     * baseline; a size of 12 gives a cap height of 8.4.
     */
    private static final float CAP_HEIGHT_RATIO = 0.7f;
    private static final int FIELD_LAYER = 6;

    public static final float DEEP_LENS_REACH = 0.3f;
    public static final float DEEP_LENS_FOLD = 1.0f;

    private String placeholder = "Search";

    private Consumer<String> onChanged;
    private Runnable onSubmit;

    private float cornerRadius;
    private float textSize;

    private int textColor = Theme.get().label();
    private int placeholderColor = Theme.get().secondaryLabel();
    private int accentColor = Theme.get().accent();

    /**
     * Built once per instance and then changed in place by setLiftedText and deepLens; style()
     * hands out this same object, so changes made by callers reach the next frame.
     */
    private final GlassStyle style;
    private final float uiScale;

    /**
     * Eased values between 0 and 1; the focus value keeps fading after focus is lost, which lets
     * the placeholder fade back in.
     */
    private float hoverAnim;
    private float focusAnim;

    private boolean liftedText;
    private boolean deepLens;

    public SearchBar(int x, int y, int width, int height, Consumer<String> onChanged) {
        super(x, y, width, height);
        this.onChanged = onChanged;
        this.uiScale = WLScreen.uiScaleFactor();
        // Half the shorter side gives a pill shape, so a 200 by 24 bar gets a radius of 12.
        this.cornerRadius = 0.5f * Math.min(width, height);
        // The text size is half the height, kept between the scaled caption and title sizes; a
        // 24-pixel bar asks for 12 before the clamp.
        this.textSize = Mth.clamp(height * 0.5f,
                Type.CAPTION1.size() * uiScale,
                Type.TITLE3.size() * uiScale);
        this.style = barStyle(FIELD_LAYER).fadeKey(FADE_KEYS.incrementAndGet());
    }

    public static GlassStyle barStyle(int layer) {
        return LiquidKnob.bevelKnobStyle(layer).innerShadow(Theme.get().innerShadow()).labelled();
    }

    public static GlassStyle defaultStyle() {
        return WalksyLibPanelScreen.sidebarStyle()
                .copy()
                .refractionThickness(6.0f)
                .layer(FIELD_LAYER)
                .tint(Theme.get().fieldTint(), Theme.get().fieldTintAlpha())
                .rimLight(Theme.get().rimLightColor(), 0.0f)
                .innerShadow(0.0f)
                .edgeDarken(Theme.get().edgeDarkenColor(), 0.0f)
                .fresnelFactor(0.0f)
                .fresnelRange(0.0f)
                .glareFactor(0.0f)
                .glareRange(0.0f)
                .brightEdge(0.45f)
                .shadow(0f, 0f, 0f, 0f)
                .shadowColor(Theme.get().shadowColor(), 0f);
    }


    /**
     * Animations and the caret timer advance before the alpha check, so they stay current while
     * the bar is fully transparent and do not jump when it fades back in.
     */
    @Override
    protected void extract(WLGraphics2D graphics, int mouseX, int mouseY, float a) {
        float dt = WLRenderSystem.frameDeltaSeconds();
        boolean hovered = isHovered() && active;
        boolean focused = isFocused() && active;

        WLRenderSystem.cursors().requestIf(hovered, Cursors.Cursor.TEXT);
        hoverAnim = MathUtils.approach(hoverAnim, hovered ? 1f : 0f, HOVER_SPEED, dt);
        focusAnim = MathUtils.approach(focusAnim, focused ? 1f : 0f, FOCUS_SPEED, dt);
        caretTimer += dt;

        float alpha = Mth.clamp(getAlpha(), 0f, 1f);
        if (alpha <= 0.001f) return;

        // Inactive bars draw with the GlassStyle.inactive variant, and every style is scaled by
        // the scale factor captured in the constructor.
        GlassStyle base = (active ? this.style : GlassStyle.inactive(this.style)).scaled(uiScale);
        if (deepLens) {
            // In deep-lens mode the refraction band grows with focus, from a factor of 0 unfocused
            // to 2.5 fully focused, and dispersion is turned off.
            base.refractionThickness(GlassStyle.centreLensBand(graphics.pose(), getHeight(), 2.5f * focusAnim))
                    .refractionDispersion(0f);
        }
        // Partly faded frames draw from a copy whose opacity is multiplied by alpha; an opacity of
        // 0.8 at alpha 0.5 draws at 0.4.
        GlassStyle drawStyle = alpha < 1f ? base.copy().opacity(base.getOpacity() * alpha) : base;

        graphics.glass().dimensions(getX(), getY(), getWidth(), getHeight())
                .cornerRadius(cornerRadius).style(drawStyle)
                .hover(active ? hoverAnim : 0f).focus(focusAnim).extract();

        float h = getHeight();
        float cy = getY() + h / 2f;
        float size = textSize;

        // The icon sits centred in a square as wide as the bar is tall, at 55% of the height, and
        // the text starts just past that square.
        float iconSize = h * 0.55f;
        float iconCx = getX() + h * 0.5f;
        int iconColor = Theme.get().label();

        // Text is lifted only when no content stratum is already active, so begin is never nested.
        // The mark is taken before begin and handed to markContentText after end. The finally
        // block makes sure end still runs if drawing throws.
        boolean lift = liftedText && !WLRenderSystem.contentStratum().isActive();
        TextQueueMark mark = lift ? WLRenderSystem.textMark() : null;
        if (lift) WLRenderSystem.contentStratum().begin();
        try {
            Icons.SEARCH.extractCentered(graphics, iconCx, cy, iconSize,
                    ColorUtils.withAlpha(iconColor, alpha), 0f);
            extractFieldInk(graphics, focused, alpha, cy, size);
        } finally {
            if (lift) {
                WLRenderSystem.contentStratum().end();
                WLRenderSystem.markContentText(mark);
            }
        }
    }

    /**
     * The selection fill is drawn before the label so the glyphs sit on top of it, and the caret
     * is drawn last so it stays visible over the text.
     */
    private void extractFieldInk(WLGraphics2D graphics, boolean focused, float alpha, float cy, float size) {
        float textStartX = textStartX();
        float capHeight = size * CAP_HEIGHT_RATIO;

        // The caret reaches 1.5 scaled pixels beyond the cap height on each side; at size 12 and
        // scale 1 that is 5.7 above and below the centre.
        float caretHalf = capHeight * 0.5f + 1.5f * uiScale;
        float caretTop = snapToPhysicalPixelY(cy - caretHalf);
        float caretBottom = snapToPhysicalPixelY(cy + caretHalf);

        // Runs before displayPos and lastVisibleEnd are read, and those two bound the visible
        // slice of the text that every width below is measured from.
        layoutText(textStartX, innerWidth(), size);
        String value = this.text.toString();
        int visEnd = this.lastVisibleEnd;
        float snappedTextStartX = snapToPhysicalPixel(textStartX);

        if (this.hasSelection()) {
            // The selection is clipped to the visible slice: with selection 2 to 10, displayPos 4
            // and visEnd 8, the fill covers 4 to 8, and nothing is drawn if the clipped range is
            // empty.
            int s1 = Math.max(this.selStart(), this.displayPos);
            int e = Math.min(this.selEnd(), visEnd);
            if (e > s1) {
                float x1 = snapToPhysicalPixel(snappedTextStartX + Fonts.SFPRO_DISPLAY.width(value.substring(this.displayPos, s1), size));
                float x2 = snapToPhysicalPixel(snappedTextStartX + Fonts.SFPRO_DISPLAY.width(value.substring(this.displayPos, e), size));
                graphics.fill(x1, caretTop, x2, caretBottom, ColorUtils.withAlpha(accentColor, 0.35f * alpha), null);
            }
        }

        extractLabel(graphics, alpha);

        // The caret is drawn only while focused, only when it falls inside the visible slice, and
        // only during the visible phase of the blink.
        if (focused && this.caret >= this.displayPos && this.caret <= visEnd && caretVisible()) {
            float cx = snapToPhysicalPixel(snappedTextStartX + Fonts.SFPRO_DISPLAY.width(value.substring(this.displayPos, this.caret), size));
            graphics.fill(cx, caretTop, cx + caretWidth(uiScale), caretBottom, ColorUtils.withAlpha(textColor, alpha), null);
        }
    }

    private void extractLabel(WLGraphics2D graphics, float alpha) {
        float size = textSize;
        float textStartX = textStartX();
        float capHeight = size * CAP_HEIGHT_RATIO;
        // The baseline sits half a cap height below the vertical centre, so the capitals are
        // centred; the top returned by the font is raised by half a scaled pixel.
        float baseline = getY() + getHeight() / 2f + capHeight * 0.5f;
        float textTop = Fonts.SFPRO_DISPLAY.topForBaseline(baseline, size) - 0.5f * uiScale;
        String visible = layoutText(textStartX, innerWidth(), size);

        // The placeholder shows only for an empty, unfocused field, and its colour dims by up to
        // 35% as focus rises.
        if (text.isEmpty() && !isFocused()) {
            Fonts.SFPRO_DISPLAY.extract(graphics, placeholder, textStartX, textTop, size,
                    ColorUtils.withAlpha(placeholderColor, (1f - 0.35f * focusAnim) * alpha));
        }
        if (!visible.isEmpty()) {
            Fonts.SFPRO_DISPLAY.extract(graphics, visible, textStartX, textTop, size,
                    ColorUtils.withAlpha(textColor, alpha));
        }
    }

    /**
     * The text begins one bar-height to the right of the left edge, leaving room for the icon
     * square.
     */
    private float textStartX() {
        return getX() + getHeight();
    }

    private float innerWidth() {
        // Right padding is 0.4 of the height, with the width never below 8 scaled pixels; x 0,
        // width 200 and height 24 give 200 − 9.6 − 24 = 166.4.
        return Math.max(8f * uiScale, (getX() + getWidth()) - getHeight() * 0.4f - textStartX());
    }

    @Override
    protected void onTextChanged() {
        fireChanged();
    }

    @Override
    public void onClick(MouseButtonEvent event, boolean doubleClick) {
        handleTextClick(event.x(), doubleClick);
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY) {
        // left mouse button only
        if (isFocused() && active && event.button() == 0) {
            updateCaretFromDrag(event.x()); return true;
        }
        return false;
    }

    @Override
    public boolean charTyped(CharacterEvent event) {
        return handleCharTyped(event);
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // Shared editing keys are handled first. Escape drops focus. Enter and keypad Enter are
        // consumed even when no submit callback is set.
        if (handleCommonKeyPress(event)) return true;
        if (isFocused() && active) {
            switch (event.key()) {
                case GLFW.GLFW_KEY_ESCAPE -> { setFocused(false); return true; }
                case GLFW.GLFW_KEY_ENTER, GLFW.GLFW_KEY_KP_ENTER -> {
                    if (onSubmit != null) onSubmit.run();
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The change listener receives the empty string after the value is cleared.
     */
    public SearchBar clear() {
        setValue("");
        fireChanged();
        return this;
    }

    public SearchBar setPlaceholder(String placeholder) {
        // A null placeholder is stored as an empty string, so drawing never receives null.
        this.placeholder = placeholder == null ? "" : placeholder;
        return this;
    }

    public SearchBar setOnChanged(Consumer<String> onChanged) {
        this.onChanged = onChanged;
        return this;
    }

    public SearchBar setOnSubmit(Runnable onSubmit) {
        this.onSubmit = onSubmit;
        return this;
    }

    /**
     * Lifted text is drawn outside the glass, so the style is told to stop baking text in, and the
     * reverse applies when turned off.
     */
    public SearchBar setLiftedText(boolean liftedText) {
        this.liftedText = liftedText;
        this.style.bakesText(!liftedText);
        return this;
    }

    /**
     * The lens settings are written into the shared style, and nothing here turns deep-lens mode
     * back off.
     */
    public SearchBar deepLens() {
        this.deepLens = true;
        this.style.softLens(true).refractionReach(DEEP_LENS_REACH).lensFold(DEEP_LENS_FOLD);
        return this;
    }

    public SearchBar setCornerRadius(float radiusPx) {
        // Negative radii become 0, and text sizes below 1 become 1.
        this.cornerRadius = Math.max(0f, radiusPx);
        return this;
    }

    public SearchBar setTextSize(float size) {
        this.textSize = Math.max(1f, size);
        return this;
    }

    public SearchBar setTextColor(int color) {
        this.textColor = color;
        return this;
    }

    public SearchBar setPlaceholderColor(int color) {
        this.placeholderColor = color;
        return this;
    }

    public SearchBar setAccentColor(int color) {
        this.accentColor = color;
        return this;
    }

    public GlassStyle style() {
        return style;
    }

    /**
     * Sends the whole current text, and does nothing when no listener is set.
     */
    private void fireChanged() {
        if (onChanged != null) onChanged.accept(text.toString());
    }
}
