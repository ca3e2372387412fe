// Stand-in for the game's vertex consumer (com.mojang.blaze3d.vertex.VertexConsumer): only what this project calls.
package com.mojang.blaze3d.vertex;

public interface VertexConsumer {
    VertexConsumer addVertex(float x, float y, float z);

    VertexConsumer setUv(float u, float v);

    VertexConsumer setColor(int argb);
}
