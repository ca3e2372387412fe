package main.walksy.lib.core.render.glass.gui;

import main.walksy.lib.core.render.DevicePixels;
import main.walksy.lib.core.render.WLRenderSystem;
import main.walksy.lib.core.render.element.WLElement;
import main.walksy.lib.core.render.element.WLElementKind;
import main.walksy.lib.core.render.element.WLRect;
import main.walksy.lib.core.render.element.WLVertexSink;
import main.walksy.lib.core.render.glass.LiquidGlassComposite;
import main.walksy.lib.core.render.gpu.WLTexture;

import org.jetbrains.annotations.Nullable;

/**
 * The cached HUD glass layer drawn back as one quad over its area of {@code screen} (GUI units).
 * The layer is a render target holding premultiplied colour, so it is read upside down where
 * render targets run bottom-up.
 */
public record LiquidGlassLayerElement(WLTexture layerTexture, WLRect screen) implements WLElement {

    @Override
    public WLElementKind kind() {
        return WLElementKind.PREMULTIPLIED;
    }

    @Override
    public WLTexture texture() {
        return layerTexture;
    }

    @Nullable
    @Override
    public WLRect scissorArea() {
        return null;
    }

    @Override
    public WLRect bounds() {
        return screen;
    }

    /**
     * Drawing the element claims the frame's glass ({@link LiquidGlassComposite#layerArea}): the
     * layer is rendered when due, or the main composite on a frame that is not a layer frame, which
     * leaves nothing to draw here. Only the layer's area is drawn, since the rest is not redrawn.
     */
    @Override
    public void emit(WLVertexSink sink) {
        int[] area = LiquidGlassComposite.layerArea(WLRenderSystem.frameId());
        if (area == null) return;
        // The area is in device pixels, counted from the bottom where render targets run bottom-up.
        boolean flip = WLRenderSystem.renderTargetsBottomUp();
        float fbW = WLRenderSystem.targetWidth();
        float fbH = WLRenderSystem.targetHeight();
        float scale = DevicePixels.perLogicalX();
        float left = area[0] / scale;
        float right = (area[0] + area[2]) / scale;
        float top = (flip ? fbH - area[1] - area[3] : area[1]) / scale;
        float bottom = top + area[3] / scale;
        float u0 = area[0] / fbW;
        float u1 = (area[0] + area[2]) / fbW;
        float vTop = (flip ? area[1] + area[3] : area[1]) / fbH;
        float vBottom = (flip ? area[1] : area[1] + area[3]) / fbH;
        sink.vertex(left, top).uv(u0, vTop).color(-1);
        sink.vertex(left, bottom).uv(u0, vBottom).color(-1);
        sink.vertex(right, bottom).uv(u1, vBottom).color(-1);
        sink.vertex(right, top).uv(u1, vTop).color(-1);
    }
}
