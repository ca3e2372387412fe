package main.walksy.lib.core.gui.widget.options;

import main.walksy.lib.core.gui.widget.WLWidget;
import main.walksy.lib.core.mods.remote.ModSuggestion;
import main.walksy.lib.core.render.WLGraphics2D;

/**
 * The page of a suggested mod that is not installed: what it is and where to get it.
 */
public class SuggestionPaneWidget extends WLWidget {

    private final ModSuggestion suggestion;

    public SuggestionPaneWidget(ModSuggestion suggestion, int x, int y, int width) {
        super(x, y, width, 1);
        this.suggestion = suggestion;
    }

    @Override
    protected void extract(WLGraphics2D graphics, int mouseX, int mouseY, float partialTick) {
        throw new UnsupportedOperationException("TODO");
    }
}
