package main.walksy.lib.core.render.gpu;

/**
 * Sums the std140 size of a uniform block from the same sequence of puts that a
 * {@link Std140Writer} writes.
 */
public final class Std140Size {
    private int size;

    public Std140Size putFloat() {
        return add(4, 4);
    }

    public Std140Size putVec2() {
        return add(8, 8);
    }

    public Std140Size putVec3() {
        return add(16, 12);
    }

    public Std140Size putVec4() {
        return add(16, 16);
    }

    public Std140Size align(int alignment) {
        size = Std140Writer.aligned(size, alignment);
        return this;
    }

    public int get() {
        return size;
    }

    private Std140Size add(int alignment, int bytes) {
        size = Std140Writer.aligned(size, alignment) + bytes;
        return this;
    }
}
