/*
 * Draws a keybind option row as a pill holding a keyboard glyph and the bound key's name, and
 * rebinds the option when the pill is clicked and a key is then pressed. A left click over the
 * pill arms a press gate with the hit test and a start action. That action sets listening, stores
 * this widget in the static capturing slot and takes focus. The next key press rebinds the
 * option's mapping and ends listening, as does losing focus. Each frame extractControl recomputes
 * the pill geometry that the mouse handlers test against. Conflicting binds recolor the label and
 * add up to two wrapped warning lines under the row.
 */
package main.walksy.lib.core.gui.widget.options.types;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import main.walksy.lib.api.config.option.Option;
import main.walksy.lib.api.config.value.WLKeyMapping;
import main.walksy.lib.core.WalksyLib;
import main.walksy.lib.core.gui.style.Theme;
import main.walksy.lib.core.gui.widget.PressFeel;
import main.walksy.lib.core.gui.widget.PressGate;
import main.walksy.lib.core.gui.widget.ResetButton;
import main.walksy.lib.core.gui.widget.options.OptionRowWidget;
import main.walksy.lib.core.gui.widget.options.RowContext;
import main.walksy.lib.core.render.WLGraphics2D;
import main.walksy.lib.core.render.WLRenderSystem;
import main.walksy.lib.core.render.font.Fonts;
import main.walksy.lib.core.render.glass.api.GlassStyle;
import main.walksy.lib.core.render.texture.Icons;
import main.walksy.lib.core.utils.ColorUtils;
import main.walksy.lib.core.utils.MathUtils;

import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;

import org.lwjgl.glfw.GLFW;

/**
 * Single-key capture for a {@link WLKeyMapping} option; the widget currently capturing input is
 * exposed via {@link #capturing()}.
 */
public class KeybindOptionWidget extends OptionRowWidget<WLKeyMapping> {

    /**
     * mouseClicked arms this gate and mouseReleased hands it the release point, so a capture
     * starts only through the gate.
     */
    private final PressGate gate = new PressGate();
    private final PressFeel feel = new PressFeel();

    private static final float HOVER_SPEED = 14.0f;
    private static final float PILL_HEIGHT_RATIO = 0.7f;
    private static final float PILL_H_PADDING = 8.0f;
    /**
     * Counter shared by every instance; each widget takes the next value, so each pill style gets
     * its own fade key.
     */
    private static final AtomicLong FADE_KEYS = new AtomicLong(4929425L);
    private static final float GLYPH_RATIO = 0.62f;
    private static final float GLYPH_GAP = 4.0f;

    private static final int MAX_CONFLICT_LINES = 2;
    private static final float CONFLICT_DESATURATE = 0.35f;

    private final GlassStyle pillStyle = ResetButton.knobStyle(12).fadeKey(FADE_KEYS.incrementAndGet());

    /**
     * Eased from 0 to 1 and held at 1 while the pill is hovered or listening.
     */
    private float hoverAnim;
    private boolean listening;
    /**
     * At most one widget is stored here at a time; the click action sets it, and stopListening and
     * cancelCapture clear it.
     */
    private static KeybindOptionWidget capturing;

    /**
     * Written by extractControl each frame and read by isOverPill; all four stay zero until the
     * first frame is drawn.
     */
    private float pillX0;
    private float pillY0;
    private float pillW;
    private float pillH;

    public KeybindOptionWidget(Option<WLKeyMapping> option, RowContext ctx, int x, int y, int width, int height) {
        super(option, ctx, x, y, width, height);
    }

    public static KeybindOptionWidget capturing() {
        return capturing;
    }

    /**
     * Ends listening on the stored widget without changing its focus.
     */
    public static void cancelCapture() {
        if (capturing != null) {
            capturing.listening = false;
            capturing = null;
        }
    }

    // Theme's destructive color, partly desaturated toward its luma.
    private static int conflictColor() {
        // For pure red (r=255, g=0, b=0), luma is 54.213, so r becomes round(255 - 200.787*0.35) =
        // 185 and g and b become 19, giving 0xFFB91313 with the alpha kept.
        int argb = Theme.get().destructive();
        // The unsigned shift keeps the alpha byte from sign-extending; each channel is then masked
        // to 0..255.
        int a = argb >>> 24 & 0xFF;
        int r = argb >> 16 & 0xFF;
        int g = argb >> 8 & 0xFF;
        int b = argb & 0xFF;
        float luma = 0.2126f * r + 0.7152f * g + 0.0722f * b;
        // Each channel moves 35% of the way toward luma, and luma stays within 0..255 because the
        // weights sum to 1, so no channel overflows its byte.
        return a << 24
                | Math.round(r + (luma - r) * CONFLICT_DESATURATE) << 16
                | Math.round(g + (luma - g) * CONFLICT_DESATURATE) << 8
                | Math.round(b + (luma - b) * CONFLICT_DESATURATE);
    }

    private List<String> conflicts() {
        return WalksyLib.getInstance().getKeyBinds().conflictsFor(option.getValue());
    }

    // Warning text, wrapped to the row width and capped at 2 lines; empty when the bind has no
    // conflicts or the font is unavailable.
    private List<String> conflictLines() {
        List<String> names = conflicts();
        // With no font, no lines are built, so the band height also falls to zero.
        if (names.isEmpty() || Fonts.SFPRO_DISPLAY == null) return List.of();
        List<String> lines = wrapAt("Also bound to " + String.join(", ", names), conflictWidth(),
                DESCRIPTION_SIZE * uiScale);
        return lines.size() <= MAX_CONFLICT_LINES ? lines : lines.subList(0, MAX_CONFLICT_LINES);
    }

    // Row width minus horizontal padding on both sides, at least 1.
    private float conflictWidth() {
        // For example, a 300-wide row at uiScale 1 leaves 300 - 16 = 284 for the wrapped text.
        return Math.max(1f, getWidth() - 2 * PILL_H_PADDING * uiScale);
    }

    @Override
    protected float extraBandHeight() {
        // Rebuilds and wraps the warning text on each call, so the band height follows the current
        // conflicts; with no lines the row gets no extra band.
        int lines = conflictLines().size();
        return lines == 0 ? 0f
                : DESCRIPTION_TOP_GAP * uiScale + lines * (DESCRIPTION_SIZE * uiScale * DESCRIPTION_LINE_SPACING) + DESCRIPTION_BOTTOM_GAP * uiScale;
    }

    private void extractConflicts(WLGraphics2D graphics) {
        List<String> lines = conflictLines();
        if (lines.isEmpty()) return;
        float size = DESCRIPTION_SIZE * uiScale;
        float lineHeight = size * DESCRIPTION_LINE_SPACING;
        float x = getX() + PILL_H_PADDING * uiScale;
        float y = extraBandTop() + DESCRIPTION_TOP_GAP * uiScale;
        for (String line : lines) {
            // Alpha is sampled at each line's vertical center, so every line fades on its own as
            // the band changes.
            int color = ColorUtils.withAlpha(conflictColor(), bandAlphaAt(y + lineHeight / 2f));
            Fonts.SFPRO_DISPLAY.extract(graphics, line, x, Fonts.SFPRO_DISPLAY.topForBaseline(y + size * 0.8f, size),
                    size, color);
            y += lineHeight;
        }
    }

    private String label() {
        if (listening) return "Press a key...";
        WLKeyMapping keymapping = option.getValue();
        return keymapping.isUnbound() ? "Unbound" : keymapping.displayKeyMessage().getString();
    }

    @Override
    protected void extractControl(WLGraphics2D graphics, int mouseX, int mouseY, float dt, float alpha, boolean available) {
        boolean hovered = available && isOverPill(mouseX, mouseY) && !coveredByOverlay(mouseX, mouseY);
        WLRenderSystem.cursors().requestControl(hovered, available);
        // Listening keeps the highlight fully on even after the mouse leaves the pill.
        hoverAnim = MathUtils.approach(hoverAnim, (hovered || listening) ? 1f : 0f, HOVER_SPEED, dt);

        float textSize = LABEL_SIZE * uiScale * 0.9f;
        String text = label();
        float textWidth = Fonts.SFPRO_DISPLAY.width(text, textSize);

        // The pill takes 70% of the label band's height and is centered in it; a band of 20 gives
        // pillH 14 and a top 3 below the row.
        pillH = rowLabelHeight() * PILL_HEIGHT_RATIO;
        pillY0 = getY() + (rowLabelHeight() - pillH) / 2f;
        float glyphSize = pillH * GLYPH_RATIO;
        float glyphGap = GLYPH_GAP * uiScale;
        float contentWidth = glyphSize + glyphGap + textWidth;
        // For example, pillH 14 gives a glyph of 8.68, so with a 4 gap and 40 of text the content
        // is 52.68 and the pill is 68.68 wide. The pill is capped at the control area and
        // right-aligned inside the padding.
        pillW = Math.min(controlAreaWidth(), contentWidth + 2 * PILL_H_PADDING * uiScale);
        pillX0 = getX() + getWidth() - PILL_H_PADDING * uiScale - pillW;

        GlassStyle base = (available ? pillStyle : GlassStyle.inactive(pillStyle)).scaled(uiScale);
        feel.update(PressFeel.held(gate), mouseX, mouseY, pillX0, pillY0, pillW, pillH, uiScale);
        // Opacity is scaled by alpha only while the row is fading; at full alpha the base style is
        // used as is.
        feel.glass(graphics, pillH / 2f)
                .style(alpha < 1f ? base.copy().opacity(base.getOpacity() * alpha) : base)
                .hover(available ? hoverAnim : 0f)
                .extract();

        // Desaturated destructive color marks a conflicting bind.
        boolean conflicted = !listening && !conflicts().isEmpty();
        // The conflict color wins even over the disabled color, but not while listening.
        int textColor = conflicted ? conflictColor()
                : available ? LABEL_COLOR() : LABEL_COLOR_DISABLED();
        int glyphColor = available ? Theme.get().secondaryLabel() : LABEL_COLOR_DISABLED();

        // Glyph and label are centered together in the pill.
        float contentX = pillX0 + (pillW - contentWidth) / 2f;
        float capHeight = textSize * 0.59043f;
        // Setting the baseline half a cap height below the pill's middle centers capital letters
        // vertically.
        float baseline = pillY0 + pillH / 2f + capHeight * 0.5f;

        // Glyph and label follow the pill's press feel as one unit.
        ResetButton.lift(false, () -> feel.content(graphics, () -> {
            Icons.KEYBOARD.extract(graphics, contentX, pillY0 + (pillH - glyphSize) / 2f, glyphSize,
                    ColorUtils.withAlpha(glyphColor, alpha));
            Fonts.SFPRO_DISPLAY.extract(graphics, text, contentX + glyphSize + glyphGap,
                    Fonts.SFPRO_DISPLAY.topForBaseline(baseline, textSize), textSize,
                    ColorUtils.withAlpha(textColor, alpha));
        }));
        extractConflicts(graphics);
    }

    private boolean isOverPill(double mouseX, double mouseY) {
        return mouseX >= pillX0 && mouseX <= pillX0 + pillW && mouseY >= pillY0 && mouseY <= pillY0 + pillH;
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // Only the left button (0) on an interactive row can start a capture.
        if (event.button() != 0 || !isInteractive()) return false;
        if (coveredByOverlay(event.x(), event.y()) || !isOverPill(event.x(), event.y())) return false;
        return gate.arm(this::isOverPill, () -> {
            listening = true;
            capturing = this;
            setFocused(true);
        });
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        return gate.release(event.x(), event.y());
    }

    @Override
    public void setFocused(boolean focused) {
        super.setFocused(focused);
        // Losing focus ends listening, so a capture never outlives focus.
        if (!focused) stopListening();
    }

    private void stopListening() {
        this.listening = false;
        // The static slot is cleared only while it still points here, so a capture started by
        // another widget survives.
        if (capturing == this) capturing = null;
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // Keys pressed outside listening mode get the row's default handling.
        if (!listening) return super.keyPressed(event);
        // Escape clears the bind.
        option.getValue().rebind(event.key() == GLFW.GLFW_KEY_ESCAPE ? InputConstants.UNKNOWN : InputConstants.getKey(event));
        stopListening();
        // The key is consumed, so it does not also act elsewhere.
        return true;
    }
}
