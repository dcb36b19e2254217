// Stand-in for the game's VertexConsumer: receives one vertex at a time.
package com.mojang.blaze3d.vertex;

@FunctionalInterface
public interface VertexConsumer {
    void addVertex(float x, float y, float z, int color, float u, float v, int overlayCoords, int lightCoords,
                   float normalX, float normalY, float normalZ);
}
