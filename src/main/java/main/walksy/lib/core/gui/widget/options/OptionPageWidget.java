package main.walksy.lib.core.gui.widget.options;

import main.walksy.lib.api.config.option.Option;
import main.walksy.lib.core.render.WLGraphics2D;

/**
 * A page selector row: picks which of the option's pages is active, then has the owner rebuild
 * the options under it.
 */
public class OptionPageWidget extends OptionRowWidget<String> {

    private final Runnable onPageChanged;

    public OptionPageWidget(Option<String> option, RowContext ctx, Runnable onPageChanged, int x, int y, int width, int height) {
        super(option, ctx, x, y, width, height);
        this.onPageChanged = onPageChanged;
    }

    @Override
    protected void extractControl(WLGraphics2D graphics, int mouseX, int mouseY, float dt, float alpha, boolean available) {
        throw new UnsupportedOperationException("TODO");
    }
}
