package main.walksy.lib.core.gui.widget.options.control;

import java.util.function.Consumer;
import java.util.function.Supplier;

import main.walksy.lib.core.gui.style.Theme;
import main.walksy.lib.core.gui.widget.AbstractTextEditWidget;
import main.walksy.lib.core.gui.widget.options.OptionRowWidget;
import main.walksy.lib.core.render.WLGraphics2D;
import main.walksy.lib.core.render.WLRenderSystem;
import main.walksy.lib.core.render.font.Fonts;
import main.walksy.lib.core.render.glass.api.GlassStyle;
import main.walksy.lib.core.utils.ColorUtils;

import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;

import org.lwjgl.glfw.GLFW;

/**
 * A one-line glass text field drawn inside another widget, at the bounds given each frame.
 * Every edit is passed to {@code onChange}; Enter and Escape drop the focus. The placeholder
 * shows while the field is empty and not focused.
 */
public final class TextFieldControl {

    /** Cap height as a share of the text size, used to centre the text. */
    private static final float CAP_HEIGHT_RATIO = 0.7f;
    /** Text inset from each end, as a share of the field height. */
    private static final float INSET_RATIO = 0.4f;

    private final Field field;
    private final Consumer<String> onChange;
    private final Supplier<String> placeholder;
    private final GlassStyle style;
    private final float uiScale;

    public TextFieldControl(String initial, Consumer<String> onChange, String placeholder, GlassStyle style, float uiScale) {
        this(initial, onChange, () -> placeholder, style, uiScale);
    }

    public TextFieldControl(String initial, Consumer<String> onChange, Supplier<String> placeholder, GlassStyle style,
                            float uiScale) {
        this.onChange = onChange;
        this.placeholder = placeholder;
        this.style = style;
        this.uiScale = uiScale;
        this.field = new Field();
        this.field.setValue(initial);
    }

    public String getText() {
        return field.getValue();
    }

    /** Shows {@code text} without calling {@code onChange}; ignored while the field is being edited. */
    public void syncText(String text) {
        if (!field.isFocused()) {
            field.setValue(text);
        }
    }

    public void setFocused(boolean focused) {
        field.setFocused(focused);
    }

    public boolean isFocused() {
        return field.isFocused();
    }

    public void setLayer(int layer) {
        style.layer(layer);
    }

    public void setMaxLength(int maxLength) {
        field.setMaxLength(maxLength);
    }

    /** Types {@code text} at the caret, replacing any selection. */
    public void insertAtCaret(String text) {
        field.insert(text);
    }

    /** Whether the point is inside the field as last drawn. */
    public boolean isOver(double mouseX, double mouseY) {
        return mouseX >= field.getX() && mouseX < field.getX() + field.getWidth()
                && mouseY >= field.getY() && mouseY < field.getY() + field.getHeight();
    }

    /** Places the caret for a press at the event's point. */
    public void clicked(MouseButtonEvent event, boolean doubleClick) {
        field.onClick(event, doubleClick);
    }

    public boolean dragged(MouseButtonEvent event, double dragX, double dragY) {
        return field.mouseDragged(event, dragX, dragY);
    }

    /** The editing keys; Enter and Escape drop the focus. */
    public boolean keyPressed(KeyEvent event) {
        if (field.handleCommonKeyPress(event)) return true;
        if (!field.isFocused()) return false;
        return switch (event.key()) {
            case GLFW.GLFW_KEY_ENTER, GLFW.GLFW_KEY_KP_ENTER, GLFW.GLFW_KEY_ESCAPE -> {
                field.setFocused(false);
                yield true;
            }
            default -> false;
        };
    }

    public boolean charTyped(CharacterEvent event) {
        return field.handleCharTyped(event);
    }

    /**
     * Draws the field in the given bounds.
     *
     * @param available    whether the field takes input
     * @param hoverEnabled whether the pointer may light it up
     */
    public void extract(WLGraphics2D graphics, float x, float y, float w, float h, int mouseX, int mouseY, float delta,
                        float alpha, boolean available, boolean hoverEnabled) {
        field.setX(Math.round(x));
        field.setY(Math.round(y));
        field.setWidth(Math.max(1, Math.round(w)));
        field.setHeight(Math.max(1, Math.round(h)));
        field.active = available;
        field.setAlpha(alpha);
        graphics.widget(field, hoverEnabled ? mouseX : -10_000, hoverEnabled ? mouseY : -10_000, delta);
    }

    private final class Field extends AbstractTextEditWidget {
        Field() {
            super(0, 0, 1, 1);
        }

        void insert(String text) {
            insertText(text);
        }

        @Override
        protected void onTextChanged() {
            onChange.accept(getValue());
        }

        @Override
        protected void extract(WLGraphics2D graphics, int mouseX, int mouseY, float partialTick) {
            float alpha = Math.max(0f, Math.min(1f, getAlpha()));
            if (alpha <= 0.001f) return;
            extractFieldGlass(graphics, style, alpha, uiScale, WLRenderSystem.frameDeltaSeconds());
            float inset = getHeight() * INSET_RATIO;
            float textStartX = getX() + inset;
            float innerWidth = Math.max(4f, getWidth() - 2f * inset);
            float size = Math.min(OptionRowWidget.LABEL_SIZE * uiScale, getHeight() * 0.55f);
            String visible = layoutText(textStartX, innerWidth, size);
            float baseline = getY() + getHeight() / 2f + size * CAP_HEIGHT_RATIO * 0.5f;
            float textTop = Fonts.SFPRO_DISPLAY.topForBaseline(baseline, size);
            float textAlpha = active ? alpha : alpha * 0.5f;
            if (text.isEmpty() && !isFocused()) {
                String hint = placeholder.get();
                if (hint != null && !hint.isEmpty()) {
                    Fonts.SFPRO_DISPLAY.extract(graphics, Fonts.SFPRO_DISPLAY.truncate(hint, size, innerWidth), textStartX,
                            textTop, size, ColorUtils.withAlpha(Theme.get().tertiaryLabel(), textAlpha));
                }
            } else if (!visible.isEmpty()) {
                Fonts.SFPRO_DISPLAY.extract(graphics, visible, textStartX, textTop, size,
                        ColorUtils.withAlpha(Theme.get().label(), textAlpha));
            }
            extractCaretAndSelection(graphics, "", textStartX, size, alpha, uiScale);
        }
    }
}
