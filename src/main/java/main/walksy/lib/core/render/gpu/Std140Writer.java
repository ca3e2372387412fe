package main.walksy.lib.core.render.gpu;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.joml.Matrix4f;

/**
 * Writes std140 values into a buffer at its position, in native byte order, advancing the
 * position. Alignment is counted from the position the writer started at, so the caller may move
 * the position between puts.
 */
public final class Std140Writer {
    private final ByteBuffer buffer;
    private final int start;

    private Std140Writer(ByteBuffer buffer) {
        this.buffer = buffer.order(ByteOrder.nativeOrder());
        this.start = buffer.position();
    }

    public static Std140Writer into(ByteBuffer buffer) {
        return new Std140Writer(buffer);
    }

    public Std140Writer putFloat(float v) {
        align(4);
        buffer.putFloat(v);
        return this;
    }

    public Std140Writer putVec2(float x, float y) {
        align(8);
        buffer.putFloat(x).putFloat(y);
        return this;
    }

    /** A vec3 is aligned like a vec4 but takes 12 bytes. */
    public Std140Writer putVec3(float x, float y, float z) {
        align(16);
        buffer.putFloat(x).putFloat(y).putFloat(z);
        return this;
    }

    public Std140Writer putVec4(float x, float y, float z, float w) {
        align(16);
        buffer.putFloat(x).putFloat(y).putFloat(z).putFloat(w);
        return this;
    }

    /** Four column vectors, column-major. */
    public Std140Writer putMat4f(Matrix4f matrix) {
        align(16);
        matrix.get(buffer.position(), buffer);
        buffer.position(buffer.position() + 64);
        return this;
    }

    public Std140Writer align(int alignment) {
        buffer.position(start + aligned(buffer.position() - start, alignment));
        return this;
    }

    static int aligned(int offset, int alignment) {
        return (offset + alignment - 1) / alignment * alignment;
    }
}
