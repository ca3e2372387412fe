package main.walksy.lib.core.gui.widget.options.types;

import main.walksy.lib.api.config.option.Option;
import main.walksy.lib.core.gui.widget.options.OptionRowWidget;
import main.walksy.lib.core.gui.widget.options.RowContext;
import main.walksy.lib.core.render.WLGraphics2D;

/**
 * A number row: a slider with a typed value field, writing back the option's own number type.
 */
public class NumberOptionWidget extends OptionRowWidget<Number> {

    public NumberOptionWidget(Option<Number> option, RowContext ctx, int x, int y, int width, int height) {
        super(option, ctx, x, y, width, height);
    }

    @Override
    protected void extractControl(WLGraphics2D graphics, int mouseX, int mouseY, float dt, float alpha, boolean available) {
        throw new UnsupportedOperationException("TODO");
    }
}
