// Stand-in for the game's vertex format (com.mojang.blaze3d.vertex.VertexFormat): a name and a byte size per vertex.
package com.mojang.blaze3d.vertex;

public record VertexFormat(String name, int vertexSize) {
}
