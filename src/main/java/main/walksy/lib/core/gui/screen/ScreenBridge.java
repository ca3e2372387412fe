package main.walksy.lib.core.gui.screen;

import main.walksy.lib.core.render.GuiContext;
import main.walksy.lib.core.render.WLGraphics2D;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Base screen that wraps each frame's {@link GuiGraphicsExtractor} in a {@link WLGraphics2D}
 * and delegates to the abstract {@link #renderFrame}. The vanilla {@code extract*} hooks are
 * final and forward to overridable {@code WLGraphics2D} variants, whose defaults call the
 * vanilla behavior on the unwrapped extractor.
 */
public abstract class ScreenBridge extends Screen {
    protected ScreenBridge(Component title) {
        super(title);
    }

    /**
     * Draw the screen. The frame's {@link GuiGraphicsExtractor} is wrapped in a
     * {@link WLGraphics2D}; subclasses draw with the 2D API.
     */
    @Override
    public final void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float deltaTicks) {
        // All screen drawing funnels through renderFrame; subclasses cannot override this entry
        // point.
        renderFrame(GuiContext.graphics(graphics), mouseX, mouseY, deltaTicks);
    }

    /**
     * Called once per frame with the render-state extractor wrapped in a {@link WLGraphics2D}.
     */
    protected abstract void renderFrame(WLGraphics2D graphics, int mouseX, int mouseY, float deltaTicks);

    /**
     * Runs the vanilla {@link Screen#extractRenderState} on the raw extractor so the children
     * extract normally.
     */
    protected final void renderChildren(WLGraphics2D graphics, int mouseX, int mouseY, float deltaTicks) {
        // Goes to super so the vanilla pass runs, not this class's final override, which would
        // call renderFrame again.
        super.extractRenderState(graphics.context().extractor(), mouseX, mouseY, deltaTicks);
    }

    /**
     * Sealed → overridable: the 2D variant's default forwards to the vanilla blurred background.
     */
    @Override
    protected final void extractBlurredBackground(GuiGraphicsExtractor graphics) {
        // Overload resolution picks the WLGraphics2D variant, so this does not call itself.
        extractBlurredBackground(GuiContext.graphics(graphics));
    }

    protected void extractBlurredBackground(WLGraphics2D graphics) {
        // Must go through super. An unqualified call with the extractor would re-enter the final
        // wrapper and recurse.
        super.extractBlurredBackground(graphics.context().extractor());
    }

    /**
     * Sealed → overridable: the 2D variant's default forwards to the vanilla background.
     */
    @Override
    public final void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float deltaTicks) {
        extractBackground(GuiContext.graphics(graphics), mouseX, mouseY, deltaTicks);
    }

    protected void extractBackground(WLGraphics2D graphics, int mouseX, int mouseY, float deltaTicks) {
        super.extractBackground(graphics.context().extractor(), mouseX, mouseY, deltaTicks);
    }

    /**
     * Extracts the vanilla menu panorama through the frame's {@code WLGraphics2D}.
     */
    protected final void extractPanorama(WLGraphics2D graphics, float deltaTicks) {
        super.extractPanorama(graphics.context().extractor(), deltaTicks);
    }

    /**
     * Runs the blurred background hook, including any 2D override of
     * {@link #extractBlurredBackground(WLGraphics2D)}.
     */
    protected final void extractScreenBlur(WLGraphics2D graphics, float deltaTicks) {
        // The unqualified call goes to the final extractor overload, which re-wraps the extractor
        // and dispatches to any subclass override.
        extractBlurredBackground(graphics.context().extractor());
    }


    /**
     * Sealed → overridable. The default draws nothing.
     */
    @Override
    public final void extractTransparentBackground(GuiGraphicsExtractor graphics) {
        extractTransparentBackground(GuiContext.graphics(graphics));
    }

    /**
     * There is no super call here, so the vanilla transparent background is drawn only if a
     * subclass draws it.
     */
    protected void extractTransparentBackground(WLGraphics2D graphics) {}


    /**
     * Sealed → overridable: the 2D variant's default forwards to the vanilla menu background.
     */
    @Override
    protected final void extractMenuBackground(GuiGraphicsExtractor graphics, int x, int y, int width, int height) {
        extractMenuBackground(GuiContext.graphics(graphics), x, y, width, height);
    }

    protected void extractMenuBackground(WLGraphics2D graphics, int x, int y, int width, int height) {
        // Uses super for the same reason as the other defaults: a plain call would loop back
        // through the final wrapper.
        super.extractMenuBackground(graphics.context().extractor(), x, y, width, height);
    }

}
