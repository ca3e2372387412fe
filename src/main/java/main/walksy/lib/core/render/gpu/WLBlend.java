package main.walksy.lib.core.render.gpu;

/**
 * How a pipeline's output meets the target: replaced, blended with straight alpha, or blended
 * with premultiplied alpha.
 */
public enum WLBlend {
    OPAQUE,
    TRANSLUCENT,
    PREMULTIPLIED
}
