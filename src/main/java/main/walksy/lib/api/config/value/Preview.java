package main.walksy.lib.api.config.value;

import main.walksy.lib.api.render.PreviewCanvas;

/**
 * The value of a preview row: what it draws into its canvas. It is not saved.
 */
@FunctionalInterface
public interface Preview {

    void render(PreviewCanvas canvas);
}
