package main.walksy.lib.core.gui.widget;

import main.walksy.lib.core.render.GuiContext;
import main.walksy.lib.core.render.WLGraphics2D;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.network.chat.Component;

/**
 * Base of the library's widgets: the game's widget, drawn through {@link WLGraphics2D} and faded
 * by the alpha its owner sets each frame.
 */
public abstract class WLWidget extends AbstractWidget {

    protected WLWidget(int x, int y, int width, int height) {
        super(x, y, width, height, Component.literal(""));
        // Subclasses may lay themselves out from their height, so the size goes through setHeight.
        setHeight(height);
    }

    @Override
    protected final void extractWidgetRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        extract(GuiContext.graphics(graphics), mouseX, mouseY, partialTick);
    }

    /** Draws the widget. */
    protected abstract void extract(WLGraphics2D graphics, int mouseX, int mouseY, float partialTick);

    /** The alpha last set by {@link #setAlpha}, 1 by default. */
    public float getAlpha() {
        return alpha;
    }
}
