package main.walksy.lib.core.render.element;

import org.joml.Matrix3x2fc;

/**
 * Receives an element's vertices. A vertex starts with {@link #vertex} and is completed by
 * {@link #uv} (textured formats) and {@link #color}.
 */
public interface WLVertexSink {
    WLVertexSink vertex(float x, float y);

    WLVertexSink uv(float u, float v);

    WLVertexSink color(int argb);

    /** Starts a vertex at {@code (x, y)} transformed by {@code pose}. */
    default WLVertexSink posed(Matrix3x2fc pose, float x, float y) {
        return vertex(
                pose.m00() * x + pose.m10() * y + pose.m20(),
                pose.m01() * x + pose.m11() * y + pose.m21());
    }
}
