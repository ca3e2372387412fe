package main.walksy.lib.core.gui.widget.options;

import main.walksy.lib.core.mods.remote.ModSuggestion;

/**
 * The page of a suggested mod that is not installed. A suggestion carries nothing more to show,
 * so the page says that the mod is suggested rather than installed.
 */
public class SuggestionPaneWidget extends EmptyStateWidget {

    public SuggestionPaneWidget(ModSuggestion suggestion, int x, int y, int width) {
        super("Not installed", "This mod is suggested to go with the ones you have.", x, y, width, preferredHeight());
    }
}
