// Stand-in for the game's vertex format table (com.mojang.blaze3d.vertex.DefaultVertexFormat): float position,
// float uv and 4 colour bytes.
package com.mojang.blaze3d.vertex;

public final class DefaultVertexFormat {
    public static final VertexFormat POSITION = new VertexFormat("position", 12);
    public static final VertexFormat POSITION_COLOR = new VertexFormat("position_color", 16);
    public static final VertexFormat POSITION_TEX_COLOR = new VertexFormat("position_tex_color", 24);

    private DefaultVertexFormat() {
    }
}
