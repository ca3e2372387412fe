package main.walksy.lib.core.render.glass.gui;

import main.walksy.lib.core.render.WLRenderSystem;
import main.walksy.lib.core.render.element.WLElement;
import main.walksy.lib.core.render.element.WLElementKind;
import main.walksy.lib.core.render.element.WLRect;
import main.walksy.lib.core.render.element.WLVertexSink;
import main.walksy.lib.core.render.gpu.WLTexture;

import org.jetbrains.annotations.Nullable;

/**
 * The cached HUD glass layer drawn back as one quad over {@code screen} (GUI units). The layer is
 * a render target holding premultiplied colour, so it is read upside down where render targets
 * run bottom-up.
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

    @Override
    public void emit(WLVertexSink sink) {
        boolean flip = WLRenderSystem.renderTargetsBottomUp();
        float vTop = flip ? 1f : 0f;
        float vBottom = flip ? 0f : 1f;
        sink.vertex(screen.left(), screen.top()).uv(0f, vTop).color(-1);
        sink.vertex(screen.left(), screen.bottom()).uv(0f, vBottom).color(-1);
        sink.vertex(screen.right(), screen.bottom()).uv(1f, vBottom).color(-1);
        sink.vertex(screen.right(), screen.top()).uv(1f, vTop).color(-1);
    }
}
