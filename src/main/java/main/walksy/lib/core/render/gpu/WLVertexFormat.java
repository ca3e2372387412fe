package main.walksy.lib.core.render.gpu;

/**
 * Vertex layouts, matching the game's formats of the same names: position (three floats), then
 * optionally a UV (two floats), then optionally a colour (four bytes).
 */
public enum WLVertexFormat {
    POSITION,
    POSITION_COLOR,
    POSITION_TEX_COLOR
}
