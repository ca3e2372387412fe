package main.walksy.lib.core.render.gpu;

import org.jetbrains.annotations.Nullable;

/**
 * A render pass on one target that keeps the target's contents. Scissors are in device pixels with
 * y counted up from the bottom of the target.
 */
public final class WLPass implements AutoCloseable {

    WLPass() {
    }

    public void pipeline(WLPipeline pipeline) {
        throw new UnsupportedOperationException("TODO");
    }

    public void uniform(String blockName, WLUniformBuffer buffer) {
        throw new UnsupportedOperationException("TODO");
    }

    public void transforms(WLTransform transform) {
        throw new UnsupportedOperationException("TODO");
    }

    /** Binds {@code texture} to {@code sampler}; a null filter keeps the texture's own sampler. */
    public void texture(String sampler, WLTexture texture, @Nullable WLFilter filter) {
        throw new UnsupportedOperationException("TODO");
    }

    public void scissor(int x, int y, int width, int height) {
        throw new UnsupportedOperationException("TODO");
    }

    public void noScissor() {
        throw new UnsupportedOperationException("TODO");
    }

    /** Draws the quads in {@code byteLength} bytes of {@code vertices} from {@code byteOffset}. */
    public void drawQuads(WLVertexBuffer vertices, int byteOffset, int byteLength, int vertexCount) {
        throw new UnsupportedOperationException("TODO");
    }

    /** Draws one quad over the whole target, for the position-only pipelines. */
    public void drawFullscreenQuad() {
        throw new UnsupportedOperationException("TODO");
    }

    @Override
    public void close() {
        throw new UnsupportedOperationException("TODO");
    }
}
