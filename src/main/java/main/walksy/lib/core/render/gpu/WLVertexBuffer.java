package main.walksy.lib.core.render.gpu;

/**
 * A GPU vertex buffer that grows to fit what is mapped into it; drawn from with
 * {@link WLPass#drawQuads}.
 */
public final class WLVertexBuffer {
    private final String label;

    WLVertexBuffer(String label) {
        this.label = label;
    }

    /** Maps the first {@code byteSize} bytes for writing, growing the buffer first if needed. */
    public WLMapping map(int byteSize) {
        throw new UnsupportedOperationException("TODO");
    }
}
