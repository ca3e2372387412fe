/*
 * Wraps a TextFieldControl in an option row, built from the option's current string with the
 * option's setValue as its write target. Each frame, extractControl first resyncs the field from
 * the stored value, then sizes it inside the label band and draws it. A left click decides where
 * typing goes: over the field it focuses the field, and elsewhere on the row it unfocuses it.
 * Drags, keys and typed characters reach the field only while it is focused. When the row loses
 * focus, the field loses it too.
 */
package main.walksy.lib.core.gui.widget.options.types;

import java.util.concurrent.atomic.AtomicLong;

import main.walksy.lib.api.config.option.Option;
import main.walksy.lib.core.gui.widget.SearchBar;
import main.walksy.lib.core.gui.widget.options.OptionRowWidget;
import main.walksy.lib.core.gui.widget.options.RowContext;
import main.walksy.lib.core.gui.widget.options.control.TextFieldControl;
import main.walksy.lib.core.render.Cursors;
import main.walksy.lib.core.render.WLGraphics2D;
import main.walksy.lib.core.render.WLRenderSystem;

import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;

/**
 * A text row: a one-line field that writes the option's string. Every edit is written at once,
 * as in the string list's entries; while the field is not being edited it follows the stored
 * value, so a reset shows in it.
 */
public class StringOptionWidget extends OptionRowWidget<String> {

    /**
     * Each row takes its own key from this shared counter, so no two string rows share a fade key.
     */
    private static final AtomicLong FADE_KEYS = new AtomicLong(7_405_568L);
    /** Field height over the label band, as the string list's entry bands. */
    private static final float FIELD_HEIGHT_RATIO = 0.72f;
    private static final String PLACEHOLDER = "Empty";

    private final TextFieldControl field;

    public StringOptionWidget(Option<String> option, RowContext ctx, int x, int y, int width, int height) {
        super(option, ctx, x, y, width, height);
        // The field starts from text(), so an option holding null opens as an empty field.
        this.field = new TextFieldControl(text(), this.option::setValue, PLACEHOLDER,
                SearchBar.defaultStyle().fadeKey(FADE_KEYS.incrementAndGet()), uiScale);
    }

    /**
     * Maps null to the empty string, so the field and its resync never receive null.
     */
    private String text() {
        String value = option.getValue();
        return value == null ? "" : value;
    }

    @Override
    protected void extractControl(WLGraphics2D graphics, int mouseX, int mouseY, float dt, float alpha, boolean available) {
        // This runs before the field is drawn, so a value changed elsewhere shows in the same
        // frame.
        field.syncText(text());
        // The field is centred in the label band; a 20px band gives a 14.4px field with 2.8px
        // above and below it.
        float h = rowLabelHeight() * FIELD_HEIGHT_RATIO;
        float x0 = controlAreaX();
        // The same flag gates the field's hover and the text cursor, so neither shows on a
        // disabled row or under an overlay.
        boolean hoverable = available && !coveredByOverlay(mouseX, mouseY);
        // The field's width runs from the control area's left edge to the row's right padding.
        field.extract(graphics, x0, getY() + (rowLabelHeight() - h) / 2f,
                getX() + getWidth() - PADDING * uiScale - x0, h, mouseX, mouseY, dt, alpha, available, hoverable);
        WLRenderSystem.cursors().requestIf(hoverable && field.isOver(mouseX, mouseY), Cursors.Cursor.TEXT);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // Clicks with other buttons, on a non-interactive row or under an overlay return early and
        // leave the field's focus as it was.
        if (event.button() != 0 || !isInteractive() || coveredByOverlay(event.x(), event.y())) return false;
        boolean over = field.isOver(event.x(), event.y());
        field.setFocused(over);
        // The return value follows the hit, so a miss lets the click pass on to other widgets.
        if (over) field.clicked(event, doubleClick);
        return over;
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY) {
        // Returning false while unfocused lets the event reach other widgets.
        return field.isFocused() && field.dragged(event, dragX, dragY);
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        return field.isFocused() && field.keyPressed(event);
    }

    @Override
    public boolean charTyped(CharacterEvent event) {
        return field.isFocused() && field.charTyped(event);
    }

    @Override
    public void setFocused(boolean focused) {
        super.setFocused(focused);
        // Gaining the row's focus does not focus the field; only a click over the field does that.
        if (!focused) field.setFocused(false);
    }
}
