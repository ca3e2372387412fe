package main.walksy.lib.core.render.element;

import main.walksy.lib.core.render.gpu.WLTexture;

import org.jetbrains.annotations.Nullable;

/**
 * One queued 2D draw: the project's own form of the game's GUI element render state. It is routed
 * to the game's GUI render state or to a content stratum, and emits its vertices on demand.
 */
public interface WLElement {
    WLElementKind kind();

    /** The sampled texture, or {@code null} for an untextured element. */
    @Nullable
    default WLTexture texture() {
        return null;
    }

    @Nullable
    WLRect scissorArea();

    @Nullable
    WLRect bounds();

    void emit(WLVertexSink sink);
}
