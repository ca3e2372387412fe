package main.walksy.lib.core.render.gpu;

/** Texture sampling filter. */
public enum WLFilter {
    LINEAR,
    NEAREST
}
