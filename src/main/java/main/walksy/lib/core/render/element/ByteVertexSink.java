package main.walksy.lib.core.render.element;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import main.walksy.lib.core.render.gpu.WLVertexFormat;

/**
 * Writes vertices into a growable native-order byte buffer in the layout of the game's vertex
 * formats: three position floats, two UV floats for textured formats, then the colour as R, G, B,
 * A bytes. {@link #uv} is ignored under a format without UVs.
 */
public final class ByteVertexSink implements WLVertexSink {
    private static final int INITIAL_CAPACITY = 16 * 1024;

    private ByteBuffer buffer = ByteBuffer.allocateDirect(INITIAL_CAPACITY).order(ByteOrder.nativeOrder());
    private WLVertexFormat format = WLVertexFormat.POSITION_COLOR;
    private int vertexStart = -1;
    private int vertexCount;

    /** Drops everything written and starts again at byte 0. */
    public void reset() {
        buffer.clear();
        vertexStart = -1;
        vertexCount = 0;
    }

    /**
     * Sets the layout of the vertices that follow and restarts the vertex count. The position is
     * padded to a whole vertex of the new layout, so the vertices that follow can be drawn by their
     * index in one buffer that holds several layouts.
     */
    public void format(WLVertexFormat format) {
        this.format = format;
        int size = format == WLVertexFormat.POSITION_TEX_COLOR ? 24 : 16;
        int padded = Math.ceilDiv(buffer.position(), size) * size;
        ensure(padded - buffer.position());
        buffer.position(padded);
        vertexStart = -1;
        vertexCount = 0;
    }

    /** Bytes written so far. */
    public int position() {
        return buffer.position();
    }

    /** Vertices written since the last {@link #format} or {@link #finish}. */
    public int finish() {
        int count = vertexCount;
        vertexStart = -1;
        vertexCount = 0;
        return count;
    }

    /** A view of the bytes written so far. */
    public ByteBuffer contents() {
        return buffer.duplicate().flip().order(ByteOrder.nativeOrder());
    }

    @Override
    public WLVertexSink vertex(float x, float y) {
        boolean textured = format == WLVertexFormat.POSITION_TEX_COLOR;
        ensure(textured ? 24 : 16);
        vertexStart = buffer.position();
        buffer.putFloat(x).putFloat(y).putFloat(0f);
        if (textured) {
            buffer.putFloat(0f).putFloat(0f);
        }
        buffer.putInt(0);
        vertexCount++;
        return this;
    }

    @Override
    public WLVertexSink uv(float u, float v) {
        if (format == WLVertexFormat.POSITION_TEX_COLOR && vertexStart >= 0) {
            buffer.putFloat(vertexStart + 12, u).putFloat(vertexStart + 16, v);
        }
        return this;
    }

    @Override
    public WLVertexSink color(int argb) {
        if (vertexStart >= 0) {
            int at = vertexStart + (format == WLVertexFormat.POSITION_TEX_COLOR ? 20 : 12);
            buffer.put(at, (byte) (argb >> 16)).put(at + 1, (byte) (argb >> 8))
                    .put(at + 2, (byte) argb).put(at + 3, (byte) (argb >>> 24));
        }
        return this;
    }

    private void ensure(int bytes) {
        if (buffer.remaining() >= bytes) {
            return;
        }
        ByteBuffer grown = ByteBuffer.allocateDirect(Math.max(buffer.capacity() * 2, buffer.position() + bytes))
                .order(ByteOrder.nativeOrder());
        grown.put(buffer.flip());
        buffer = grown;
    }
}
