package main.walksy.lib.core.gui.widget.options.types;

import main.walksy.lib.api.config.option.Option;
import main.walksy.lib.api.config.value.Preview;
import main.walksy.lib.api.render.PreviewCanvas;
import main.walksy.lib.core.gui.widget.options.OptionRowWidget;
import main.walksy.lib.core.gui.widget.options.RowContext;
import main.walksy.lib.core.render.WLGraphics2D;

/**
 * A row that shows the option's custom-drawn preview in a band under its label. The preview draws
 * clipped to the band, with a clock that runs while the row is drawn.
 */
public class PreviewOptionWidget extends OptionRowWidget<Preview> {

    /** Band height and the gaps above and below it, in UI pixels. */
    private static final float BAND_HEIGHT = 110f;
    private static final float BAND_TOP_GAP = 2f;
    private static final float BAND_BOTTOM_GAP = 6f;

    /** Seconds the row has been drawn. */
    private float time;

    public PreviewOptionWidget(Option<Preview> option, RowContext ctx, int x, int y, int width, int height) {
        super(option, ctx, x, y, width, height);
    }

    @Override
    protected float extraBandHeight() {
        return (BAND_TOP_GAP + BAND_HEIGHT + BAND_BOTTOM_GAP) * uiScale;
    }

    /** The band fades at its middle, so it still draws while the label has scrolled out. */
    @Override
    protected float controlFadeY() {
        return extraBandTop() + extraBandHeight() / 2f;
    }

    @Override
    protected void extractControl(WLGraphics2D graphics, int mouseX, int mouseY, float dt, float alpha, boolean available) {
        time += dt;
        Preview preview = option.getValue();
        if (preview == null) return;
        float x = getX() + PADDING * uiScale;
        float y = extraBandTop() + BAND_TOP_GAP * uiScale;
        float w = getWidth() - 2f * PADDING * uiScale;
        float h = BAND_HEIGHT * uiScale;
        graphics.enableScissorWithin(x, y, x + w, y + h);
        try {
            preview.render(new PreviewCanvas(graphics, x, y, w, h, uiScale, time, bandAlphaAt(y + h / 2f)));
        } catch (RuntimeException ignored) {
            // As with a drawn description, a failing preview must not take the render loop down.
        } finally {
            graphics.disableScissor();
        }
    }
}
