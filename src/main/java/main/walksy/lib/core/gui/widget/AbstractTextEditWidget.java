package main.walksy.lib.core.gui.widget;

import main.walksy.lib.core.gui.WLScreen;
import main.walksy.lib.core.gui.style.Theme;
import main.walksy.lib.core.render.DevicePixels;
import main.walksy.lib.core.render.WLGraphics2D;
import main.walksy.lib.core.render.font.Fonts;
import main.walksy.lib.core.render.glass.api.GlassStyle;
import main.walksy.lib.core.utils.ColorUtils;
import main.walksy.lib.core.utils.MathUtils;

import net.minecraft.client.Minecraft;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.util.Mth;

import org.lwjgl.glfw.GLFW;

/**
 * One line of editable text: caret, selection, a scrolling visible slice and the usual editing
 * keys (arrows, Home/End, Backspace/Delete, select all, copy, cut, paste). Subclasses draw it,
 * usually on glass through {@link #extractFieldGlass} and {@link #extractCaretAndSelection}.
 * {@link #setValue} replaces the text without calling {@link #onTextChanged}; every edit made
 * through typing or the keys calls it.
 */
public abstract class AbstractTextEditWidget extends WLWidget {

    private static final float HOVER_SPEED = 14f;
    private static final float FOCUS_SPEED = 12f;
    /** The caret shows for the first half of each blink period, in seconds. */
    private static final float BLINK_PERIOD = 1.0f;
    /** Cap height as a share of the text size, for the caret and selection band. */
    private static final float CAP_HEIGHT_RATIO = 0.7f;

    protected final StringBuilder text = new StringBuilder();
    /** Caret index, 0..length. */
    protected int caret;
    /** First index of the visible slice. */
    protected int displayPos;
    /** End (exclusive) of the visible slice, as of the last {@link #layoutText}. */
    protected int lastVisibleEnd;
    /** Seconds since the caret last moved; drives the blink. */
    protected float caretTimer;

    /** The other end of the selection; equal to {@link #caret} when nothing is selected. */
    private int anchor;
    private int maxLength = Integer.MAX_VALUE;
    private float layoutStartX;
    private float layoutSize = 1f;
    private float hoverAnim, focusAnim;

    protected AbstractTextEditWidget(int x, int y, int width, int height) {
        super(x, y, width, height);
    }

    public String getValue() {
        return text.toString();
    }

    /** Replaces the text, caret at the end, without calling {@link #onTextChanged}. */
    public void setValue(String value) {
        String v = value == null ? "" : value;
        if (v.length() > maxLength) v = v.substring(0, maxLength);
        if (v.contentEquals(text)) return;
        text.setLength(0);
        text.append(v);
        caret = anchor = text.length();
        displayPos = Math.min(displayPos, caret);
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = Math.max(0, maxLength);
        if (text.length() > this.maxLength) {
            text.setLength(this.maxLength);
            caret = Math.min(caret, text.length());
            anchor = Math.min(anchor, text.length());
        }
    }

    /** Called after every edit made through typing or the editing keys. */
    protected void onTextChanged() {
    }

    /** Replaces the selection with {@code raw}, cut to the length limit. */
    protected void insertText(String raw) {
        int start = selStart(), end = selEnd();
        int room = maxLength - (text.length() - (end - start));
        String insert = raw.length() > room ? raw.substring(0, Math.max(0, room)) : raw;
        if (insert.isEmpty() && start == end) return;
        text.replace(start, end, insert);
        caret = anchor = start + insert.length();
        caretTimer = 0f;
        onTextChanged();
    }

    public boolean hasSelection() {
        return anchor != caret;
    }

    public int selStart() {
        return Math.min(anchor, caret);
    }

    public int selEnd() {
        return Math.max(anchor, caret);
    }

    /**
     * Scrolls the visible slice so the caret stays in view, remembers the layout for mouse
     * mapping, and returns the slice.
     */
    protected String layoutText(float textStartX, float innerWidth, float size) {
        layoutStartX = textStartX;
        layoutSize = size;
        int length = text.length();
        caret = Mth.clamp(caret, 0, length);
        displayPos = Mth.clamp(displayPos, 0, caret);
        String value = text.toString();
        while (displayPos < caret && width(value, displayPos, caret) > innerWidth) displayPos++;
        // Text removed from the end lets the slice slide back left.
        while (displayPos > 0 && width(value, displayPos - 1, length) <= innerWidth) displayPos--;
        int end = caret;
        while (end < length && width(value, displayPos, end + 1) <= innerWidth) end++;
        lastVisibleEnd = end;
        return value.substring(displayPos, end);
    }

    private float width(String value, int from, int to) {
        return Fonts.SFPRO_DISPLAY.width(value.substring(from, to), layoutSize);
    }

    /** The text index nearest to screen x {@code mouseX}, from the last layout. */
    private int indexAt(double mouseX) {
        String value = text.toString();
        int best = displayPos;
        float bestDistance = Float.MAX_VALUE;
        for (int i = displayPos; i <= lastVisibleEnd && i <= value.length(); i++) {
            float distance = Math.abs(layoutStartX + width(value, displayPos, i) - (float) mouseX);
            if (distance < bestDistance) {
                bestDistance = distance;
                best = i;
            }
        }
        return best;
    }

    public float snapToPhysicalPixel(float x) {
        float perLogical = DevicePixels.perLogicalX();
        return Math.round(x * perLogical) / perLogical;
    }

    public float snapToPhysicalPixelY(float y) {
        float perLogical = DevicePixels.perLogicalY();
        return Math.round(y * perLogical) / perLogical;
    }

    /** Whether the blinking caret is in its shown half. */
    public boolean caretVisible() {
        return caretTimer % BLINK_PERIOD < BLINK_PERIOD / 2f;
    }

    /** Caret width: one UI pixel, never thinner than a device pixel. */
    public float caretWidth(float uiScale) {
        return Math.max(WLScreen.hairlinePx(), uiScale);
    }

    /** Places the caret at {@code mouseX}; a double click selects the word under it. */
    public void handleTextClick(double mouseX, boolean doubleClick) {
        if (!active) return;
        caret = anchor = indexAt(mouseX);
        if (doubleClick) {
            anchor = wordStart(caret);
            caret = wordEnd(caret);
        }
        caretTimer = 0f;
    }

    /** Extends the selection to {@code mouseX}. */
    public void updateCaretFromDrag(double mouseX) {
        caret = indexAt(mouseX);
        caretTimer = 0f;
    }

    /** Inserts a typed character; control characters are ignored. */
    public boolean handleCharTyped(CharacterEvent event) {
        if (!isFocused() || !active) return false;
        int codepoint = event.codepoint();
        if (Character.isISOControl(codepoint) || !Character.isValidCodePoint(codepoint)) return false;
        insertText(new String(Character.toChars(codepoint)));
        return true;
    }

    /** Handles the editing keys shared by every field; false for any other key. */
    public boolean handleCommonKeyPress(KeyEvent event) {
        if (!isFocused() || !active) return false;
        boolean shift = event.hasShiftDown();
        boolean command = (event.modifiers() & (GLFW.GLFW_MOD_CONTROL | GLFW.GLFW_MOD_SUPER)) != 0;
        String value = text.toString();
        switch (event.key()) {
            case GLFW.GLFW_KEY_LEFT -> moveCaret(command ? wordStart(caret) : Math.max(0, caret - 1), shift);
            case GLFW.GLFW_KEY_RIGHT -> moveCaret(command ? wordEnd(caret) : Math.min(value.length(), caret + 1), shift);
            case GLFW.GLFW_KEY_HOME -> moveCaret(0, shift);
            case GLFW.GLFW_KEY_END -> moveCaret(value.length(), shift);
            case GLFW.GLFW_KEY_BACKSPACE -> {
                if (!hasSelection()) anchor = command ? wordStart(caret) : Math.max(0, caret - 1);
                insertText("");
            }
            case GLFW.GLFW_KEY_DELETE -> {
                if (!hasSelection()) anchor = command ? wordEnd(caret) : Math.min(value.length(), caret + 1);
                insertText("");
            }
            case GLFW.GLFW_KEY_A -> {
                if (!command) return false;
                anchor = 0;
                caret = value.length();
            }
            case GLFW.GLFW_KEY_C, GLFW.GLFW_KEY_X -> {
                if (!command) return false;
                if (hasSelection()) {
                    Minecraft.getInstance().keyboardHandler.setClipboard(value.substring(selStart(), selEnd()));
                    if (event.key() == GLFW.GLFW_KEY_X) insertText("");
                }
            }
            case GLFW.GLFW_KEY_V -> {
                if (!command) return false;
                insertText(Minecraft.getInstance().keyboardHandler.getClipboard().replaceAll("[\\r\\n\\t]", ""));
            }
            default -> {
                return false;
            }
        }
        return true;
    }

    private void moveCaret(int to, boolean select) {
        caret = to;
        if (!select) anchor = to;
        caretTimer = 0f;
    }

    private int wordStart(int from) {
        int i = from;
        while (i > 0 && text.charAt(i - 1) == ' ') i--;
        while (i > 0 && text.charAt(i - 1) != ' ') i--;
        return i;
    }

    private int wordEnd(int from) {
        int i = from;
        while (i < text.length() && text.charAt(i) == ' ') i++;
        while (i < text.length() && text.charAt(i) != ' ') i++;
        return i;
    }

    @Override
    public void onClick(MouseButtonEvent event, boolean doubleClick) {
        handleTextClick(event.x(), doubleClick);
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY) {
        if (isFocused() && active && event.button() == 0) {
            updateCaretFromDrag(event.x());
            return true;
        }
        return false;
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        return handleCommonKeyPress(event);
    }

    @Override
    public boolean charTyped(CharacterEvent event) {
        return handleCharTyped(event);
    }

    /**
     * Draws the field's glass in {@code style}, lit by hover and focus, and advances the caret
     * blink by {@code dt} seconds.
     */
    protected void extractFieldGlass(WLGraphics2D graphics, GlassStyle style, float alpha, float uiScale, float dt) {
        boolean hovered = isHovered() && active;
        boolean focused = isFocused() && active;
        hoverAnim = MathUtils.approach(hoverAnim, hovered ? 1f : 0f, HOVER_SPEED, dt);
        focusAnim = MathUtils.approach(focusAnim, focused ? 1f : 0f, FOCUS_SPEED, dt);
        caretTimer += dt;
        GlassStyle base = (active ? style : GlassStyle.inactive(style)).scaled(uiScale);
        GlassStyle drawStyle = alpha < 1f ? base.copy().opacity(base.getOpacity() * alpha) : base;
        graphics.glass().dimensions(getX(), getY(), getWidth(), getHeight())
                .style(drawStyle).hover(hoverAnim).focus(focusAnim).extract();
    }

    /**
     * Draws the selection band and the caret over text laid out by {@link #layoutText} and drawn
     * from {@code textStartX} after {@code prefix}.
     */
    protected void extractCaretAndSelection(WLGraphics2D graphics, String prefix, float textStartX, float size,
                                            float alpha, float uiScale) {
        String value = text.toString();
        float cy = getY() + getHeight() / 2f;
        float half = size * CAP_HEIGHT_RATIO * 0.5f + 1.5f * uiScale;
        float top = snapToPhysicalPixelY(cy - half);
        float bottom = snapToPhysicalPixelY(cy + half);
        float originX = textStartX + Fonts.SFPRO_DISPLAY.width(prefix, size);
        if (hasSelection()) {
            int s = Math.max(selStart(), displayPos);
            int e = Math.min(selEnd(), lastVisibleEnd);
            if (e > s) {
                float x1 = snapToPhysicalPixel(originX + Fonts.SFPRO_DISPLAY.width(value.substring(displayPos, s), size));
                float x2 = snapToPhysicalPixel(originX + Fonts.SFPRO_DISPLAY.width(value.substring(displayPos, e), size));
                graphics.fill(x1, top, x2, bottom, ColorUtils.withAlpha(Theme.get().accent(), 0.35f * alpha), null);
            }
        }
        if (isFocused() && active && caret >= displayPos && caret <= lastVisibleEnd && caretVisible()) {
            float cx = snapToPhysicalPixel(originX + Fonts.SFPRO_DISPLAY.width(value.substring(displayPos, caret), size));
            graphics.fill(cx, top, cx + caretWidth(uiScale), bottom, ColorUtils.withAlpha(Theme.get().label(), alpha), null);
        }
    }
}
