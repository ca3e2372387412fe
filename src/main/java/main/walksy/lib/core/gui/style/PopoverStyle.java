package main.walksy.lib.core.gui.style;

/**
 * The colours a list-style popover draws with, as ARGB. The default follows the current
 * {@link Theme}, read at each call so a theme switch shows at once.
 */
public class PopoverStyle {

    private static final PopoverStyle DEFAULT = new PopoverStyle();

    public static PopoverStyle getDefault() {
        return DEFAULT;
    }

    public int title() {
        return Theme.get().label();
    }

    public int label() {
        return Theme.get().label();
    }

    public int tertiaryLabel() {
        return Theme.get().tertiaryLabel();
    }

    /** Text of the message shown when a list has nothing to show. */
    public int emptyMessage() {
        return Theme.get().secondaryLabel();
    }

    public int selectedRowFill() {
        return Theme.get().selectedRowArgb();
    }

    public int selectedLabel() {
        return Theme.get().label();
    }

    public int rowHoverFill() {
        return Theme.get().hoverFillArgb();
    }

    /** The scrollbar thumb, brighter while it is dragged. */
    public int scrollbar(boolean dragging) {
        return dragging ? Theme.get().label() : Theme.get().secondaryLabel();
    }

    public int accent() {
        return Theme.get().accent();
    }

    public int separator() {
        return Theme.get().separator();
    }
}
